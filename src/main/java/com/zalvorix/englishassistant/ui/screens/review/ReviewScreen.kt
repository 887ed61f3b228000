/*
 * Renders a flashcard review session whose state lives entirely in ReviewViewModel: the composable
 * reads the model's fields on every recomposition and writes back only small flags such as
 * flipped, finished and showExitDialog. On first entry it loads the review list with the stored
 * token, then shows a loading view, an error view, a completion or empty page, or the current
 * card, in that order of priority. Tapping the card toggles its back side, and once flipped three
 * rating buttons call markAndNext with levels 1, 2 or 3 and a toast callback for failures. Back
 * presses during a round open an exit dialog that ends the round by setting finished.
 */
package com.zalvorix.englishassistant.ui.screens.review

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.ui.components.ErrorView
import com.zalvorix.englishassistant.ui.components.LoadingView
import com.zalvorix.englishassistant.ui.components.PhoneticLabel
import com.zalvorix.englishassistant.ui.components.SecondaryButton
import com.zalvorix.englishassistant.ui.components.markStatusText
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.Disabled
import com.zalvorix.englishassistant.ui.theme.DividerColor
import com.zalvorix.englishassistant.ui.theme.Error
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.OnSurface
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.Success
import com.zalvorix.englishassistant.ui.theme.Surface
import com.zalvorix.englishassistant.ui.theme.Warning

@Composable
fun ReviewScreen() {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the index,
    // word list and flags survive recomposition and configuration changes instead of resetting
    // with this function.
    val vm: ReviewViewModel = viewModel()
    // True while a round is in progress: the round is not finished and there are words. Only then
    // does back open the exit dialog; otherwise back goes to the default handler.
    val roundInProgress = !vm.finished && vm.words.isNotEmpty()
    // The handler only raises the dialog; leaving the round happens solely through the dialog's
    // confirm button.
    BackHandler(enabled = roundInProgress) { vm.showExitDialog = true }

    // Keyed on Unit, this runs once when the screen enters composition. If getToken yields null,
    // load is never called and the screen renders whatever initial state the model holds.
    LaunchedEffect(Unit) {
        UserManager.getToken(context)?.let { vm.load(it) }
    }

    // Dismissing by tapping outside or pressing 继续 only clears the flag. 退出 also sets finished,
    // which moves the when below to the completion branch and makes roundInProgress false, so the
    // next back press falls through to the default handler.
    if (vm.showExitDialog) {
        AlertDialog(
            onDismissRequest = { vm.showExitDialog = false },
            title = { Text("退出复习") },
            text = { Text("确定退出本轮复习吗？") },
            confirmButton = {
                TextButton(onClick = { vm.showExitDialog = false; vm.finished = true }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { vm.showExitDialog = false }) { Text("继续") }
            }
        )
    }

    // This local helper is recreated on each recomposition. It is passed to markAndNext as the
    // failure callback, so the toast appears only when the model invokes it.
    fun markFailToast(context: Context) {
        Toast.makeText(context, "标记失败，请检查网络", Toast.LENGTH_SHORT).show()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Primary) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "闪卡复习",
                    modifier = Modifier.weight(1f),
                    color = OnPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // index is zero-based, so with 10 words and index 2 the header shows "3 / 10". The
                // counter is hidden on the completion and empty pages.
                if (vm.words.isNotEmpty() && !vm.finished) {
                    Text(
                        text = "${vm.index + 1} / ${vm.words.size}",
                        color = OnPrimary,
                        fontSize = 14.sp
                    )
                }
            }
        }

        when {
            // The branches are checked top to bottom: loading hides everything else, and an error
            // hides the card even when words are already loaded.
            vm.loading -> LoadingView()
            // The retry action repeats the initial load with a freshly read token and does nothing
            // if no token is stored.
            vm.error != null -> ErrorView(vm.error!!) {
                UserManager.getToken(context)?.let { vm.load(it) }
            }
            // Covers both an empty list after loading and a finished round. After an early exit
            // through the dialog, words is still non-empty, so the completion message is shown
            // rather than the empty-list one.
            vm.finished || vm.words.isEmpty() -> {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = if (vm.words.isEmpty()) "太棒了，暂无待复习单词" else "本轮复习完成！",
                        color = Primary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(24.dp))
                    // Refreshing simply calls load again; any reset of finished or index depends
                    // on what load does in the model.
                    SecondaryButton("刷新复习列表", onClick = {
                        UserManager.getToken(context)?.let { vm.load(it) }
                    }, Modifier.width(160.dp))
                }
            }
            else -> {
                // This branch is reached only when words is non-empty and the round is not
                // finished, but the lookup still relies on the model keeping index within 0 until
                // words.size, or it throws.
                val item = vm.words[vm.index]
                val cardShape = RoundedCornerShape(20.dp)

                Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Disabled on the first card (index 0); moving back is left entirely to
                        // goPrev.
                        TextButton(
                            onClick = { vm.goPrev() },
                            enabled = vm.index > 0,
                            modifier = Modifier.align(Alignment.CenterStart),
                            content = { Text("上一张", fontSize = 15.sp) }
                        )
                    }

                    // weight(1f) gives the card all vertical space left after the previous-card
                    // row and the bottom controls. The click toggles flipped, so a second tap
                    // hides the meaning again.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable { vm.flipped = !vm.flipped },
                        shape = cardShape,
                        colors = CardDefaults.cardColors(containerColor = Surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, CardBorder)
                    ) {
                        Column(
                            Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = item.english,
                                color = OnSurface,
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(8.dp))
                            PhoneticLabel(item, 16.sp)

                            // The back face adds the Chinese meaning under a divider. The front
                            // face shows only the word, its phonetic label and a tap hint.
                            if (vm.flipped) {
                                Spacer(Modifier.height(20.dp))
                                Divider(color = DividerColor)
                                Spacer(Modifier.height(20.dp))
                                Text(
                                    text = item.chinese,
                                    color = OnSurfaceVariant,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                                // A markStatus of 0 is treated as unmarked and shows nothing. Any
                                // other value is shown through markStatusText.
                                if (item.markStatus != 0) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = "已标记：${markStatusText(item.markStatus)}",
                                        color = Disabled,
                                        fontSize = 12.sp
                                    )
                                }
                            } else {
                                Spacer(Modifier.height(32.dp))
                                Text(
                                    text = "点击卡片查看释义",
                                    color = Disabled,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Rating buttons appear only after the card is flipped, so a word cannot be
                    // rated before its meaning has been shown.
                    if (vm.flipped) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The three buttons differ only in the level passed to markAndNext: 1
                            // for 认识, 2 for 模糊 and 3 for 忘记. All three are disabled while
                            // vm.marking is true, and a click does nothing when no token is
                            // stored.
                            Button(
                                onClick = {
                                    UserManager.getToken(context)?.let { token ->
                                        vm.markAndNext(token, 1) { markFailToast(context) }
                                    }
                                },
                                enabled = !vm.marking,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Success),
                                content = { Text("认识") }
                            )
                            // Level 2 marks the word as only vaguely known. It uses the same
                            // failure toast and the same marking guard as the other buttons.
                            Button(
                                onClick = {
                                    UserManager.getToken(context)?.let { token ->
                                        vm.markAndNext(token, 2) { markFailToast(context) }
                                    }
                                },
                                enabled = !vm.marking,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Warning),
                                content = { Text("模糊") }
                            )
                            // Level 3 marks the word as forgotten, with the same token lookup and
                            // failure callback as the other two buttons.
                            Button(
                                onClick = {
                                    UserManager.getToken(context)?.let { token ->
                                        vm.markAndNext(token, 3) { markFailToast(context) }
                                    }
                                },
                                enabled = !vm.marking,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Error),
                                content = { Text("忘记") }
                            )
                        }
                    } else {
                        // Shown in place of the buttons while the card is face down, telling the
                        // user to flip it before choosing a level.
                        Text(
                            text = "翻转卡片后选择掌握程度",
                            color = Disabled,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}
