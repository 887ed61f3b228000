/*
 * Shared Compose pieces for word screens: mapping a mark status code to a label and color, a
 * tap-to-speak phonetic label, a word card with three marking chips, an issue-feedback dialog,
 * standard buttons, and full-screen loading, error and empty states. WordRow combines
 * PhoneticLabel and three MarkChips, and each chip takes its hue from markStatusColor. The row
 * keeps no state of its own: taps go out through onMark and onFeedback, and the caller supplies
 * the marking flag and the updated word. WordFeedbackDialog is the only piece with local state,
 * which holds the selected issue codes and the remark. The caller's submitting flag locks that
 * dialog. PhoneticLabel reads TtsHelper's speaking fields on each composition to decide whether to
 * show its icon or a progress ring.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.TtsHelper
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.Disabled
import com.zalvorix.englishassistant.ui.theme.Error
import com.zalvorix.englishassistant.ui.theme.OnSurface
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.PrimaryLight
import com.zalvorix.englishassistant.ui.theme.Success
import com.zalvorix.englishassistant.ui.theme.Surface
import com.zalvorix.englishassistant.ui.theme.Warning

/** 把 0/1/2/3 转成中文标签 */
fun markStatusText(status: Int): String = when (status) {
    // Codes 1, 2 and 3 are the three marking levels; 0 and any other value fall through to the
    // unmarked label.
    1 -> "已掌握"
    2 -> "待巩固"
    3 -> "未掌握"
    else -> "未标记"
}

/** 标注状态对应的颜色（用于按钮高亮） */
fun markStatusColor(status: Int): Color = when (status) {
    // This uses the same codes as markStatusText, so chips for 1 to 3 each get their own theme
    // color, and any unknown status gets the neutral variant color.
    1 -> Success
    2 -> Warning
    3 -> Error
    else -> OnSurfaceVariant
}

/**
 * 音标 + 小喇叭点读标签。
 *   - 点击 = 朗读单词英文
 *   - 正在朗读该词时，小喇叭变为进度圈
 */
@Composable
fun PhoneticLabel(
    word: WordApiClient.Word,
    fontSize: TextUnit = 12.sp,
    color: Color = OnSurfaceVariant,
    modifier: Modifier = Modifier
) {
    // A word with a blank phonetic renders nothing here, not even the speak icon, so WordRow
    // simply shows no phonetic line for it.
    if (word.phonetic.isBlank()) return
    val context = LocalContext.current
    // The match is on the english text, so the ring appears only while TtsHelper reports speaking
    // and its speakingWord equals this word's english string.
    val speakingThis = TtsHelper.speaking && TtsHelper.speakingWord == word.english
    // The whole row, icon plus phonetic text, is the tap target; each tap passes the english word
    // and the composition's Context to TtsHelper.speak.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.clickable { TtsHelper.speak(context, word.english) }
    ) {
        if (speakingThis) {
            // The ring is sized from the font size so it takes roughly the icon's place: with the
            // default 12.sp, fontSize.value is 12, giving a 14.dp ring.
            CircularProgressIndicator(
                modifier = Modifier.size(fontSize.value.dp + 2.dp),
                color = Primary,
                strokeWidth = 1.5.dp
            )
        } else {
            // This glyph shares the phonetic's font size but always uses the brand color, whatever
            // color the caller passed.
            Text(text = "\uD83D\uDD0A", color = Primary, fontSize = fontSize)
        }
        Spacer(Modifier.width(4.dp))
        Text(text = word.phonetic, color = color, fontSize = fontSize)
    }
}

/**
 * 标注按钮（用于词列表每行）。
 * @param label 显示文字
 * @param status 点击后会触发的状态值（1/2/3）
 * @param selected 当前该词的 markStatus 是否等于这个值
 */
@Composable
fun MarkChip(
    label: String,
    status: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Colors come from the status this chip would set, not from the word's current status. A
    // selected chip gets a 12% alpha fill of that color and no border, while an unselected chip is
    // transparent with a 35% alpha outline and neutral text.
    val baseColor = markStatusColor(status)
    val chipShape = RoundedCornerShape(16.dp)
    val bg = if (selected) baseColor.copy(alpha = 0.12f) else Color.Transparent
    val border = if (selected) null else BorderStroke(1.dp, baseColor.copy(alpha = 0.35f))
    val textColor = if (selected) baseColor else OnSurfaceVariant

    Surface(
        shape = chipShape,
        color = bg,
        border = border,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}

/**
 * 词库列表的一行——展示英文、音标、中文、分组、错误数、当前标注状态 + 标注按钮。
 *
 * @param onFeedback 传入报错回调时，词条顶部一行会出现「报错」入口；不传则不显示
 */
@Composable
fun WordRow(
    word: WordApiClient.Word,
    marking: Boolean,
    onMark: (status: Int) -> Unit,
    modifier: Modifier = Modifier,
    onFeedback: (() -> Unit)? = null
) {
    val cardShape = RoundedCornerShape(16.dp)
    Card(
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = Surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, CardBorder),
        modifier = modifier.fillMaxWidth()
    ) {
        // In the top row, the text column takes all spare width through weight(1f). This pushes
        // the group tag, the error badge and the feedback link to the right edge, in that order.
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = word.english,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        color = OnSurface
                    )
                    Spacer(Modifier.height(2.dp))
                    PhoneticLabel(word = word, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(text = word.chinese, fontSize = 15.sp, color = OnSurfaceVariant)
                }
                // The tag appears only when groupName has non-whitespace text, and the 6.dp spacer
                // sits inside this branch, so no gap is left when the tag is absent.
                if (word.groupName.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = PrimaryLight
                    ) {
                        Text(
                            text = word.groupName,
                            fontSize = 11.sp,
                            color = Primary,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                }
                // Only a positive count shows the badge; for example, errorCount 3 renders the
                // error prefix followed by 3, while 0 hides it.
                if (word.errorCount > 0) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Error.copy(alpha = 0.1f)
                    ) {
                        Text(
                            text = "错 ${word.errorCount}",
                            fontSize = 11.sp,
                            color = Error,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
                // Because clickable comes before padding in the chain, the padded area around the
                // text is also tappable.
                if (onFeedback != null) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "报错",
                        fontSize = 12.sp,
                        color = Disabled,
                        modifier = Modifier
                            .clickable(onClick = onFeedback)
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The ring only sits in front of the chips while marking is true. The chips stay
                // clickable during that time, so any further taps still reach onMark and the
                // caller decides how to handle them.
                if (marking) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Primary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                // A chip is highlighted only when markStatus equals its code, so a status of 0
                // leaves all three plain. Tapping the chip that is already highlighted still calls
                // onMark with the same code.
                MarkChip(label = "已掌握", status = 1, selected = word.markStatus == 1, onClick = { onMark(1) })
                Spacer(Modifier.width(8.dp))
                MarkChip(label = "待巩固", status = 2, selected = word.markStatus == 2, onClick = { onMark(2) })
                Spacer(Modifier.width(8.dp))
                MarkChip(label = "未掌握", status = 3, selected = word.markStatus == 3, onClick = { onMark(3) })
            }
        }
    }
}

/** 公共按钮：主按钮（实心品牌色） */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false
) {
    // While loading, the button is disabled and shows a white spinner instead of its text. The
    // disabled fill is Disabled at 40% alpha. The caller's modifier comes first in the chain, so a
    // height set there takes precedence over the 48.dp; for example, the feedback dialog passes
    // 40.dp.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            disabledContainerColor = Disabled.copy(alpha = 0.4f)
        ),
        modifier = modifier.height(48.dp)
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 公共按钮：次按钮（描边样式） */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The border color is chosen here from enabled, so a disabled button gets a Disabled-colored
    // outline alongside its disabled state.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Primary),
        border = BorderStroke(1.dp, if (enabled) Primary else Disabled),
        modifier = modifier.height(48.dp)
    ) {
        Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

// 单词问题的标准分类：code 为提交的分类标识，label 显示给用户
private val FEEDBACK_ISSUES = listOf(
    "phonetic" to "音标有误",
    "pos" to "词性有误",
    "chinese" to "释义有误",
    "spelling" to "拼写有误",
    "other" to "其他"
)

/**
 * 单词问题反馈弹窗。
 * 选择分类（可多选）+ 可选备注，提交交由调用方处理。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WordFeedbackDialog(
    word: WordApiClient.Word,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (issues: List<String>, remark: String) -> Unit
) {
    // The set is replaced rather than mutated, so each toggle is a new state value. Selection and
    // remark last only while this dialog stays in composition, so a newly shown dialog starts
    // empty. The confirm button is enabled only when at least one code is chosen, and it submits
    // the codes, not the labels, in the order they were picked.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Kept raw while editing; onSubmit gets it trimmed, so a whitespace-only remark arrives as an
    // empty string.
    var remark by remember { mutableStateOf("") }
    val shape = RoundedCornerShape(20.dp)
    // Outside taps and back presses are ignored while submitting, in line with the disabled cancel
    // button and text field; the issue chips stay tappable.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        containerColor = Surface,
        shape = shape,
        title = {
            Column {
                Text("单词问题反馈", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = OnSurface)
                // This shows the english word, followed by two spaces and the phonetic only when
                // one exists.
                Text(
                    text = word.english + if (word.phonetic.isNotBlank()) "  " + word.phonetic else "",
                    fontSize = 13.sp, color = OnSurfaceVariant
                )
            }
        },
        text = {
            Column {
                Text("这个单词哪里有问题？（可多选）", fontSize = 13.sp, color = OnSurfaceVariant)
                Spacer(Modifier.height(10.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips follow the fixed order of FEEDBACK_ISSUES. Tapping the same chip twice
                    // toggles it in and then out, for example {} to {pos} to {}.
                    FEEDBACK_ISSUES.forEach { (code, label) ->
                        IssueChip(
                            label = label,
                            selected = code in selected,
                            onClick = { selected = if (code in selected) selected - code else selected + code }
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Up to three lines are visible, but no length limit is applied to the remark.
                OutlinedTextField(
                    value = remark,
                    onValueChange = { remark = it },
                    enabled = !submitting,
                    placeholder = { Text("补充说明（可不填）", color = Disabled) },
                    singleLine = false,
                    maxLines = 3,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Primary,
                        unfocusedBorderColor = CardBorder
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "提交反馈",
                onClick = { onSubmit(selected.toList(), remark.trim()) },
                enabled = selected.isNotEmpty(),
                loading = submitting,
                modifier = Modifier.height(40.dp)
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) { Text("取消") }
        }
    )
}

/**
 * This differs from MarkChip in two ways: it always draws a border, which turns brand-colored at
 * 55% alpha when selected, and it uses the brand color rather than a status color.
 */
@Composable
private fun IssueChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val chipShape = RoundedCornerShape(16.dp)
    val bg = if (selected) Primary.copy(alpha = 0.12f) else Color.Transparent
    val border = BorderStroke(1.dp, if (selected) Primary.copy(alpha = 0.55f) else CardBorder)
    Surface(
        shape = chipShape,
        color = bg,
        border = border,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Text(
            text = label,
            fontSize = 13.sp,
            color = if (selected) Primary else OnSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/** 全屏 loading（屏幕正中央） */
@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // The spinner is centered in whatever space the caller's modifier allows after fillMaxSize.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Primary)
    }
}

/** 错误态（带重试按钮） */
@Composable
fun ErrorView(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    // The message and a fixed 120.dp retry button are stacked in the center, and the 32.dp padding
    // keeps long messages away from the screen edges.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(text = message, color = Error, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        SecondaryButton(text = "重试", onClick = onRetry, modifier = Modifier.width(120.dp))
    }
}

/** 空态（居中展示提示文案） */
@Composable
fun EmptyView(message: String, modifier: Modifier = Modifier) {
    // Uses the Disabled color for the message, so the empty state looks muted next to ErrorView's
    // error-colored text.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = message, color = Disabled, fontSize = 15.sp)
    }
}
