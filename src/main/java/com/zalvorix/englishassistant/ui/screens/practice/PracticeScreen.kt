package com.zalvorix.englishassistant.ui.screens.practice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvorix.englishassistant.data.TtsHelper
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.PhoneticLabel
import com.zalvorix.englishassistant.ui.components.PrimaryButton
import com.zalvorix.englishassistant.ui.components.SecondaryButton
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.Disabled
import com.zalvorix.englishassistant.ui.theme.Error
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.OnSurface
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.PrimaryLight
import com.zalvorix.englishassistant.ui.theme.Success
import com.zalvorix.englishassistant.ui.theme.Surface
import kotlinx.coroutines.delay

/**
 * 练习：设置 → 答题（连连看 / 拼写 / 听写）→ 汇总。
 */
@Composable
fun PracticeScreen() {
    val context = LocalContext.current
    val vm: PracticeViewModel = viewModel()
    val token = UserManager.getToken(context) ?: ""

    LaunchedEffect(Unit) { if (vm.groups.isEmpty()) vm.loadGroups(token) }

    // 答题中按返回先确认
    BackHandler(enabled = vm.phase == PracticePhase.ANSWERING) { vm.showExitDialog = true }
    if (vm.showExitDialog) {
        AlertDialog(
            onDismissRequest = { vm.showExitDialog = false },
            title = { Text("退出练习") },
            text = { Text("本轮还没有完成，确定退出吗？") },
            confirmButton = {
                TextButton(onClick = { vm.showExitDialog = false; vm.stopDictation() }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { vm.showExitDialog = false }) { Text("继续") } }
        )
    }

    Column(Modifier.fillMaxSize().background(Background)) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Primary) {
            Text(
                "单词练习",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                color = OnPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        when (vm.phase) {
            PracticePhase.SETUP -> PracticeSetup(vm, token)
            PracticePhase.ANSWERING -> when (vm.practiceType) {
                "match" -> MatchRound(vm, token)
                "spell" -> SpellRound(vm, token)
                else -> DictateRound(vm)
            }
            PracticePhase.SUMMARY ->
                if (vm.practiceType == "dictate") DictateSummary(vm, token) else RoundSummary(vm, token)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 13.sp) })
}

@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(12.dp))
    Text(text, color = OnSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PracticeSetup(vm: PracticeViewModel, token: String) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SectionTitle("练习范围")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("错词", vm.scopeType == "wrong") { vm.scopeType = "wrong" }
            Choice("分组", vm.scopeType == "all") { vm.scopeType = "all" }
        }
        if (vm.scopeType == "all") {
            OutlinedTextField(
                value = vm.groupQuery,
                onValueChange = { vm.groupQuery = it },
                placeholder = { Text("搜索分组") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                vm.groups.filter { it.name.contains(vm.groupQuery.trim(), ignoreCase = true) }.forEach { g ->
                    Choice("${g.name} (${g.wordCount})", vm.selectedGroupId == g.id) { vm.selectedGroupId = g.id }
                }
            }
            if (vm.groupsError != null && vm.groups.isEmpty()) {
                TextButton(onClick = { vm.loadGroups(token) }) { Text("重新加载分组") }
            }
        }

        SectionTitle("练习类型")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("连连看", vm.practiceType == "match") { vm.practiceType = "match" }
            Choice("拼写", vm.practiceType == "spell") { vm.practiceType = "spell" }
            Choice("听写", vm.practiceType == "dictate") { vm.practiceType = "dictate" }
        }
        if (vm.practiceType == "dictate") {
            SectionTitle("朗读内容")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Choice("英文", vm.dictateLang == "en") { vm.dictateLang = "en" }
                Choice("中文释义", vm.dictateLang == "zh") { vm.dictateLang = "zh" }
            }
            SectionTitle("每词间隔")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(3, 5, 8, 10).forEach { s ->
                    Choice("$s 秒", vm.dictateIntervalSec == s) { vm.dictateIntervalSec = s }
                }
            }
            SectionTitle("题量")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(10, 20, 30, 50).forEach { n ->
                    Choice("$n 词", vm.dictateCount == n) { vm.dictateCount = n }
                }
            }
        }

        vm.groupsError?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Error, fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = "开始练习",
            onClick = { vm.startPractice(token) },
            enabled = vm.scopeType == "wrong" || vm.selectedGroupId != null,
            loading = vm.groupsLoading,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun MatchCell(text: String, matched: Boolean, selected: Boolean, flashing: Boolean, onClick: () -> Unit) {
    val edge = when {
        flashing -> Error
        matched -> Success
        selected -> Primary
        else -> CardBorder
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = when {
            flashing -> Error.copy(alpha = 0.12f)
            matched -> Success.copy(alpha = 0.12f)
            selected -> PrimaryLight
            else -> Surface
        },
        border = BorderStroke(if (selected || flashing) 2.dp else 1.dp, edge),
        modifier = Modifier.fillMaxWidth().clickable(enabled = !matched, onClick = onClick)
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 14.dp),
            color = if (matched) Disabled else OnSurface,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun MatchRound(vm: PracticeViewModel, token: String) {
    val context = LocalContext.current
    val waveSize = vm.matchLeft.size
    // 本波全部配对后进入下一波或汇总
    LaunchedEffect(vm.matchedIds, waveSize) {
        if (waveSize > 0 && vm.matchedIds.size == waveSize) {
            delay(300)
            vm.nextWaveOrFinish(token)
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        val waves = (vm.roundWords.size + MATCH_WAVE - 1) / MATCH_WAVE
        Text(
            "第 ${vm.waveStart / MATCH_WAVE + 1} / $waves 组 · 错配 ${vm.matchErrors.values.sum()} 次",
            color = OnSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                vm.matchLeft.forEach { w ->
                    MatchCell(
                        w.english, w.id in vm.matchedIds, vm.selLeftId == w.id, vm.wrongFlash?.first == w.id
                    ) { vm.tapMatchLeft(w) { TtsHelper.speak(context, it) } }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                vm.matchRight.forEach { w ->
                    MatchCell(
                        w.chinese, w.id in vm.matchedIds, vm.selRightId == w.id, vm.wrongFlash?.second == w.id
                    ) { vm.tapMatchRight(w) }
                }
            }
        }
    }
}

@Composable
private fun SpellRound(vm: PracticeViewModel, token: String) {
    val w = vm.roundWords.getOrNull(vm.index) ?: return
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("${vm.index + 1} / ${vm.roundWords.size}", color = OnSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Text(w.chinese, color = OnSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = vm.input,
            onValueChange = { vm.input = it },
            enabled = !vm.submitted,
            placeholder = { Text("输入英文单词") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (vm.input.isNotBlank()) vm.nextQuestion() }),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(16.dp))
        if (vm.submitted) {
            Text(
                if (vm.lastCorrect) "回答正确" else "回答错误",
                color = if (vm.lastCorrect) Success else Error,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text("答案：${w.english}", color = OnSurface, fontSize = 16.sp)
            PhoneticLabel(w, 14.sp)
            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                text = if (vm.index + 1 < vm.roundWords.size) "下一题" else "完成本轮",
                onClick = { vm.advance(token) },
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            PrimaryButton(
                text = "检查",
                onClick = { vm.nextQuestion() },
                enabled = vm.input.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun DictateRound(vm: PracticeViewModel) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        if (!vm.dictating) vm.startDictation { text, first ->
            // 补读只在上一遍读完后进行
            if (!first && TtsHelper.speaking) false else {
                TtsHelper.speak(context, text)
                true
            }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("第 ${vm.index + 1} / ${vm.roundWords.size} 词", color = OnSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Text(
            if (vm.dictatePaused) "已暂停" else "请听写",
            color = OnSurface,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))
        LinearProgressIndicator(progress = { vm.dictateCountdown }, modifier = Modifier.fillMaxWidth(), color = Primary)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(if (vm.dictatePaused) "继续" else "暂停", { vm.toggleDictatePause() }, Modifier.weight(1f))
            SecondaryButton("重复", { vm.repeatDictation() }, Modifier.weight(1f))
            SecondaryButton("跳过", { vm.skipDictation() }, Modifier.weight(1f))
            SecondaryButton("结束", { vm.stopDictation() }, Modifier.weight(1f))
        }
    }
}

@Composable
private fun DictateSummary(vm: PracticeViewModel, token: String) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("听写完成，请逐词标记", color = OnSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row {
                TextButton(onClick = { vm.markAllDictate(1) }) { Text("全部已掌握") }
                TextButton(onClick = { vm.markAllDictate(2) }) { Text("全部待巩固") }
                TextButton(onClick = { vm.markAllDictate(3) }) { Text("全部未掌握") }
            }
        }
        items(vm.roundWords, key = { it.id }) { w ->
            WordBox { DictateMarkingCardContent(w, vm.dictateMarks) { id, st -> vm.setDictateMark(id, st) } }
        }
        item {
            vm.dictateSubmitted?.let { Text("已提交 $it 词的标记", color = Success, fontSize = 14.sp) }
            vm.dictateSubmitError?.let { Text(it, color = Error, fontSize = 14.sp) }
            Spacer(Modifier.height(8.dp))
            PrimaryButton(
                text = "提交标记（${vm.dictateMarks.size}）",
                onClick = { vm.submitDictateMarks(token) },
                enabled = vm.dictateMarks.isNotEmpty(),
                loading = vm.dictateSubmitting,
                modifier = Modifier.fillMaxWidth()
            )
            NextOrBack(vm)
        }
    }
}

@Composable
private fun RoundSummary(vm: PracticeViewModel, token: String) {
    val right = vm.roundResults.count { it.second }
    val wrongs = vm.roundResults.filter { !it.second }.map { it.first }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("本轮完成", color = OnSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("正确 $right", color = Success, fontSize = 16.sp)
                Text("错误 ${wrongs.size}", color = Error, fontSize = 16.sp)
            }
            if (vm.submitting) Text("正在保存结果…", color = OnSurfaceVariant, fontSize = 13.sp)
            vm.submitError?.let { err ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("结果保存失败：$err", color = Error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.submitRound(token) }) { Text("重试") }
                }
            }
        }
        items(wrongs, key = { it.id }) { w -> WrongWordLine(w) }
        item {
            if (wrongs.isNotEmpty()) {
                PrimaryButton("错词重练", { vm.retryWrongs() }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            NextOrBack(vm)
        }
    }
}

/** 汇总页里一个词的卡片 */
@Composable
private fun WordBox(content: @Composable ColumnScope.() -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Surface),
        border = BorderStroke(1.dp, CardBorder),
        modifier = Modifier.fillMaxWidth(),
        content = content
    )
}

@Composable
private fun WrongWordLine(w: WordApiClient.Word) {
    WordBox {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(w.english, color = OnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                PhoneticLabel(w, 12.sp)
            }
            Text(w.chinese, color = OnSurfaceVariant, fontSize = 13.sp)
        }
    }
}

@Composable
private fun NextOrBack(vm: PracticeViewModel) {
    // 下一轮从本轮最后一词之后开始
    val next = vm.roundWords.lastOrNull()?.let { vm.allWords.indexOf(it) + 1 } ?: 0
    if (next in 1 until vm.allWords.size) {
        SecondaryButton("下一轮", { vm.startRound(next) }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
    SecondaryButton("返回设置", { vm.phase = PracticePhase.SETUP }, Modifier.fillMaxWidth())
}
