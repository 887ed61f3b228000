/*
 * Shows every word of one group: it fetches all pages from the word API for the committed search
 * text, sorts them by mark status, and renders them as a list or a grid depending on the available
 * width. All state lives in remembered Compose values inside WordListScreen. The local functions
 * load, doMark and doFeedback launch coroutines on the composition scope, run their network calls
 * on the IO dispatcher, and write the results back into that state, which recomposes the screen.
 * Loads start from the group-keyed effect and from the search field's button, keyboard action and
 * clear icon. Marking updates one word in place without reloading, and the feedback dialog closes
 * only when submission succeeds.
 */
package com.zalvorix.englishassistant.ui.screens.words

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.data.WordApiClient.Word
import com.zalvorix.englishassistant.ui.components.EmptyView
import com.zalvorix.englishassistant.ui.components.ErrorView
import com.zalvorix.englishassistant.ui.components.LoadingView
import com.zalvorix.englishassistant.ui.components.WordRow
import com.zalvorix.englishassistant.ui.components.WordFeedbackDialog
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.Background
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 词表：列表 + 搜索 + 掌握状态。
 */
@Composable
fun WordListScreen(
    groupId: String,
    groupName: String,
    onBack: () -> Unit,
) {
    // Used both for the token lookup and for every Toast on this screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var words by remember { mutableStateOf<List<Word>>(emptyList()) }
    // Set from each page response, so it holds the server's count rather than words.size; a failed
    // load keeps the last value received.
    var total by remember { mutableStateOf(0L) }
    // Typing changes only this field; load and the empty-state text read committedSearch, which is
    // copied from here by the search button or the keyboard search action.
    var search by remember { mutableStateOf("") }
    var committedSearch by remember { mutableStateOf("") }  // 点击搜索后才真正过滤
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds one id: starting a second mark replaces it, and each finished mark sets it back to
    // null.
    var markingWordId by remember { mutableStateOf<String?>(null) }
    // A non-null value is what shows the feedback dialog at the bottom of the screen.
    var feedbackWord by remember { mutableStateOf<Word?>(null) }
    var feedbackSubmitting by remember { mutableStateOf(false) }
    // Kept so the next load can cancel this one before it starts.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Fetches pages starting at 1 and replaces words only once every page has arrived, so a partly
    // fetched list is never shown.
    fun load() {
        // Without a token nothing is launched, and loading keeps its current value, which is true
        // on first composition.
        val token = UserManager.getToken(context) ?: return
        // A new load cancels the one still running, so its pages never reach the list.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Setting loading hides the list behind LoadingView, and clearing error makes sure an
            // old ErrorView does not outlive the retry.
            loading = true; error = null
            // Read once, so all pages use the text committed for this load. A blank search sends
            // no keyword and lists the whole group.
            val keyword = committedSearch.ifBlank { null }
            try {
                // 分页拉全量，然后本地按掌握状态排序
                val allWords = mutableListOf<Word>()
                var currentPage = 1
                while (true) {
                    val result = withContext(Dispatchers.IO) {
                        // A whitespace-only committed search such as "  " becomes null above and
                        // then "" here, so getWords always receives a string.
                        WordApiClient.getWords(token, groupId, currentPage, search = keyword ?: "")
                    }
                    total = result.total
                    allWords.addAll(result.records)
                    // Stops when the count reaches the server total (for example total 45 in pages
                    // of 20: 20, 40, then 45 ends the loop) or when a page comes back empty, so a
                    // total that is never reached cannot loop forever.
                    if (result.records.isEmpty() || allWords.size >= result.total) break
                    currentPage++
                }

                // 排序：状态 3 > 2 > 0 > 其他
                fun rankWord(w: Word): Int {
                    // Maps status to a sort rank. Statuses [1, 3, 0, 2] get ranks [3, 0, 2, 1] and
                    // are ordered 3, 2, 0, 1; sortedBy is stable, so words of equal rank keep the
                    // server's order.
                    return when (w.markStatus) {
                        3 -> 0
                        2 -> 1
                        0 -> 2
                        else -> 3
                    }
                }
                words = allWords.sortedBy { rankWord(it) }
            } catch (_: WordApiClient.AuthExpiredException) {
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { error = e.message ?: "加载失败" }
            // Runs after success and after either error catch; a cancelled load leaves it to the
            // load that replaced it. An expired login shows no error text, only the empty or
            // previous list.
            loading = false
        }
    }

    /** 标记单词 */
    fun doMark(word: Word, status: Int) {
        val token = UserManager.getToken(context) ?: return
        // Set before launching so the row shows its in-progress state straight away.
        markingWordId = word.id
        scope.launch {
            try {
                withContext(Dispatchers.IO) { WordApiClient.markWord(token, word.id, status) }
                // The local copy changes only after the server accepts the mark; the list is not
                // re-sorted, so the word stays where it is until the next load.
                words = words.map { if (it.id == word.id) it.copy(markStatus = status) else it }
            } catch (_: WordApiClient.AuthExpiredException) {}
            catch (_: Exception) {
                // This runs back on the scope's dispatcher after withContext returns, so the Toast
                // is shown from the main thread.
                Toast.makeText(context, "标记失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
            // Reached after success and after either catch, so the row leaves its marking state
            // whether or not the call worked.
            markingWordId = null
        }
    }

    // Uses the same token check as load and doMark; feedbackSubmitting is passed to the dialog
    // while the request runs.
    fun doFeedback(word: Word, issueTypes: List<String>, remark: String) {
        val token = UserManager.getToken(context) ?: return
        feedbackSubmitting = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { WordApiClient.submitFeedback(token, word.id, issueTypes, remark) }
                // The dialog is closed only here, so after a failure it stays open with its input
                // and the user can submit again.
                feedbackWord = null
                Toast.makeText(context, "反馈已提交，感谢！", Toast.LENGTH_SHORT).show()
            } catch (_: WordApiClient.AuthExpiredException) {}
            catch (e: Exception) {
                // Shows the exception's own message when it has one, and the fixed text otherwise.
                Toast.makeText(context, e.message ?: "提交失败，请稍后再试", Toast.LENGTH_SHORT).show()
            }
            feedbackSubmitting = false
        }
    }

    // 初始加载 + 切换分组时重新加载
    LaunchedEffect(groupId) { load() }

    Column(Modifier.fillMaxSize().background(Background)) {
        // 顶栏
        Surface(color = Primary, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(horizontal = 4.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回", tint = OnPrimary) }
                Column {
                    Text(groupName, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = OnPrimary)
                    // Shows the server total, which during a search is the number of matches
                    // rather than the size of the whole group.
                    Text("共 $total 词", fontSize = 12.sp, color = OnPrimary.copy(alpha = 0.85f))
                }
            }
        }

        // 搜索
        OutlinedTextField(
            value = search, onValueChange = { search = it },
            placeholder = { Text("搜索单词") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = OnSurfaceVariant) },
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Also shown when the field is empty but a search is still committed, so the
                    // user can always go back to the full list.
                    if (search.isNotEmpty() || committedSearch.isNotEmpty()) {
                        IconButton(onClick = {
                            search = ""; committedSearch = ""
                            // 清空后自动刷新全量词
                            load()
                        }) { Icon(Icons.Default.Close, "清空") }
                    }
                    // committedSearch is assigned before load launches its coroutine, and the
                    // coroutine reads it, so the new text is used for this load.
                    TextButton(onClick = {
                        committedSearch = search
                        load()
                    }) { Text("搜索", color = Primary, fontWeight = FontWeight.Medium) }
                }
            },
            singleLine = true, shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                committedSearch = search
                load()
            }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Primary, unfocusedBorderColor = CardBorder,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )

        // The order of branches matters: loading hides both a stale error and the old list, and an
        // error takes precedence over the empty message.
        when {
            loading -> LoadingView()
            // Retry calls load with the same committed search.
            error != null -> ErrorView(error!!, onRetry = { load() })
            // The message depends on committedSearch, not on the text currently typed, so editing
            // the field does not change it.
            words.isEmpty() -> EmptyView(if (committedSearch.isBlank()) "本分组暂无单词" else "没有找到匹配的单词")
            else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                // 响应式列数：<600 单列（列表），>=600 两列（网格），>=900 三列（宽屏）
                val columns = when {
                    // For example, a width of 720dp gives 2 columns and 1000dp gives 3.
                    maxWidth >= 900.dp -> 3
                    maxWidth >= 600.dp -> 2
                    else -> 1
                }

                // listState belongs to the single-column list only; the grid keeps its own scroll
                // position.
                if (columns == 1) {
                    // 窄屏：LazyColumn 列表
                    LazyColumn(
                        state = listState, modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by id lets rows keep their identity when a reload reorders them;
                        // Compose requires these keys to be unique within the list.
                        items(words, key = { it.id }) { w ->
                            WordRow(
                                word = w,
                                marking = markingWordId == w.id,
                                onMark = { st -> doMark(w, st) },
                                onFeedback = { feedbackWord = w },
                            )
                        }
                    }
                } else {
                    // 宽屏：LazyVerticalGrid 网格布局
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns), modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Same row and callbacks as the single-column list; only the layout
                        // differs.
                        items(words, key = { it.id }) { w ->
                            WordRow(
                                word = w,
                                marking = markingWordId == w.id,
                                onMark = { st -> doMark(w, st) },
                                onFeedback = { feedbackWord = w },
                            )
                        }
                    }
                }
            }
        }
    }

    // 反馈对话框
    feedbackWord?.let { fw -> WordFeedbackDialog(
        word = fw,
        submitting = feedbackSubmitting,
        onDismiss = { feedbackWord = null },
        onSubmit = { types, remark ->
            doFeedback(fw, types, remark)
        }
    ) }
}
