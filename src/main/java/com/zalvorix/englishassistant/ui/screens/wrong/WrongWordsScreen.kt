/*
 * Shows the signed-in user's wrong-word list, fetched from WordApiClient one page at a time and
 * optionally narrowed to one group by the chips. All state lives in remembered Compose values.
 * loadPage is the only writer of the list, total and page number, and loadStats fills the group
 * chips. A derived near-bottom flag drives the request for each next page. Marking a word patches
 * its row in place and refetches the chip counts, and a row's feedback action opens a dialog that
 * closes only after a successful submit.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.EmptyView
import com.zalvorix.englishassistant.ui.components.ErrorView
import com.zalvorix.englishassistant.ui.components.LoadingView
import com.zalvorix.englishassistant.ui.components.WordRow
import com.zalvorix.englishassistant.ui.components.WordFeedbackDialog
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.Primary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════════════════
// WrongWordsScreen — 错词本（分页滚动加载）
// ═══════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WrongWordsScreen() {
    // The context is used for token lookups and for Toast messages.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both scroll states are kept, though only one layout is on screen at a time, so scrollTop and
    // the near-bottom flag work whichever of list or grid is shown.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    var words by remember { mutableStateOf<List<WordApiClient.Word>>(emptyList()) }
    // This is the server's record count for the current filter. Comparing it with words.size is
    // what stops paging.
    var total by remember { mutableStateOf(0L) }
    // This is the last page loaded without error, starting from 1. It only advances on success, so
    // a failed append asks for the same next page again.
    var pageNo by remember { mutableStateOf(1) }
    // It starts true so the first frame shows the loader before the launch effect starts the first
    // load.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This holds the id of the single word whose mark request is running. A row compares its own
    // id with it to show progress.
    var markingWordId by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the feedback dialog. Only a successful submit or a dismiss sets it
    // back to null.
    var feedbackWord by remember { mutableStateOf<WordApiClient.Word?>(null) }
    var feedbackSubmitting by remember { mutableStateOf(false) }
    var groupStats by remember { mutableStateOf<List<WordApiClient.GroupStat>>(emptyList()) }
    // Null means all groups. loadPage reads it when its request runs, so callers set it before
    // calling loadPage, as the chip and refresh handlers do.
    var filterGroupId by remember { mutableStateOf<String?>(null) }
    // Only page loads are tracked here. The mark, feedback and stats coroutines are not.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // ── 分页加载方法 ────────────────────────────────────────────
    fun loadStats() {
        // Without a token nothing is requested and the chips keep their current entries.
        val t = UserManager.getToken(context) ?: return
        scope.launch {
            try {
                // Any failure is swallowed, so the previous stats stay on screen.
                groupStats = withContext(Dispatchers.IO) { WordApiClient.getWrongGroupStats(t) }
            } catch (_: Exception) {}
        }
    }

    // `reset` replaces the list and shows the full-screen loader. Otherwise the page is appended
    // and only the footer spinner shows. A new load cancels the one still running, so a stale
    // page never reaches the list.
    fun loadPage(page: Int, reset: Boolean) {
        // With no token this returns before cancelling, so any load already running is left alone.
        val t = UserManager.getToken(context) ?: return
        loadJob?.cancel()
        loadJob = scope.launch {
            if (reset) {
                loading = true
                error = null
            } else loadingMore = true
            try {
                val result = withContext(Dispatchers.IO) {
                    // The filter is read here, at request time, and not when loadPage was called.
                    WordApiClient.getWrongWords(t, page, groupId = filterGroupId)
                }
                // For example, 20 loaded words plus a page of 20 records gives 40, while a reset
                // drops the old 20 and keeps only the new records.
                words = if (reset) result.records else words + result.records
                total = result.total
                pageNo = page
            } catch (_: WordApiClient.AuthExpiredException) {
                // 登录失效时不显示错误
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation out of the generic branch below, which would
                // otherwise set an error message for a cancelled reset.
                throw e
            } catch (e: Exception) {
                // A failed append sets no message and keeps the list. The next page is asked for
                // again only once the scroll flag or the word count changes.
                if (reset) error = e.message ?: "加载失败"
            }
            // Both flags are cleared on every outcome, including an expired login, so neither
            // indicator can stick. A cancelled load leaves them to the load that replaced it.
            loading = false
            loadingMore = false
        }
    }

    // Each state is checked on its own, and a layout with no items is skipped.
    fun scrollTop() {
        scope.launch {
            if (listState.layoutInfo.totalItemsCount > 0) listState.scrollToItem(0)
            if (gridState.layoutInfo.totalItemsCount > 0) gridState.scrollToItem(0)
        }
    }

    // ── 标记逻辑 ────────────────────────────────────────────────
    fun doMark(word: WordApiClient.Word, status: Int) {
        val t = UserManager.getToken(context) ?: return
        // This is set before the coroutine starts, so the row shows progress at once.
        markingWordId = word.id
        scope.launch {
            try {
                withContext(Dispatchers.IO) { WordApiClient.markWord(t, word.id, status) }
                // Only the matching row's markStatus changes. There is no reload, so order, paging
                // and scroll position stay as they are.
                words = words.map { if (it.id == word.id) it.copy(markStatus = status) else it }
                // The chip counts are refetched only after a successful mark.
                loadStats()
            } catch (_: WordApiClient.AuthExpiredException) {
                // 登录失效时不提示
            } catch (_: Exception) {
                Toast.makeText(context, "标记失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
            // Reached on success, on expired login and on other failures, so the row's progress
            // never sticks.
            markingWordId = null
        }
    }

    // ── 提交反馈 ────────────────────────────────────────────────
    fun doFeedback(word: WordApiClient.Word, issueTypes: List<String>, remark: String) {
        val t = UserManager.getToken(context) ?: return
        // This is set before launching, so the dialog shows the submitting state at once.
        feedbackSubmitting = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { WordApiClient.submitFeedback(t, word.id, issueTypes, remark) }
                // The dialog closes only on success. After a failure it stays open with the user's
                // input.
                feedbackWord = null
                Toast.makeText(context, "反馈已提交，感谢！", Toast.LENGTH_SHORT).show()
            } catch (_: WordApiClient.AuthExpiredException) {
                // 登录失效时不提示
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "提交失败，请稍后再试", Toast.LENGTH_SHORT).show()
            }
            // Cleared on every outcome that is not a cancellation, so the dialog can submit again.
            feedbackSubmitting = false
        }
    }

    // ── 首次加载 ────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Each call launches its own coroutine, so stats and the first page load at the same time.
        loadStats()
        loadPage(1, reset = true)
    }

    // ── 滚动加载更多 ────────────────────────────────────────────
    val shouldLoadMore by remember {
        derivedStateOf {
            val li = listState.layoutInfo
            val gi = gridState.layoutInfo
            // The value is -1 when nothing is visible, which keeps the comparison below false.
            val lastListIdx = li.visibleItemsInfo.lastOrNull()?.index ?: -1
            // For example, with 20 items and the last visible index at 17, 17 >= 17 holds, so
            // loading starts three items before the end. The count includes the footer item while
            // it is shown.
            val nearListBottom = lastListIdx >= li.totalItemsCount - 3 && li.totalItemsCount > 0
            val lastGridIdx = gi.visibleItemsInfo.lastOrNull()?.index ?: -1
            val nearGridBottom = lastGridIdx >= gi.totalItemsCount - 3 && gi.totalItemsCount > 0
            nearListBottom || nearGridBottom
        }
    }

    // Re-runs when the flag flips and when a page changes the word count, so a bottom that stays in
    // view asks for the next page. The guards block a second request while one is in flight and
    // stop once every record on the server is loaded.
    LaunchedEffect(shouldLoadMore, words.size) {
        // For example, with total 45 and 40 words loaded, page pageNo + 1 is requested. At 45 of
        // 45 nothing happens.
        if (shouldLoadMore && !loadingMore && !loading && words.size < total) {
            loadPage(pageNo + 1, reset = false)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Background),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Primary) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("错词本", modifier = Modifier.weight(1f), color = OnPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // This shows the count for the current filter, not the sum over all groups.
                Text("共 ${total} 词", color = OnPrimary.copy(alpha = 0.85f), fontSize = 13.sp)
                Spacer(Modifier.width(4.dp))
                // The refresh button clears the filter before loading, so the reload is always
                // unfiltered. It is disabled while a reset load shows the full-screen loader.
                IconButton(onClick = {
                    loadStats()
                    filterGroupId = null
                    loadPage(1, reset = true)
                    scrollTop()
                }, enabled = !loading) {
                    Icon(imageVector = Icons.Default.Refresh,
                        contentDescription = "刷新", tint = OnPrimary, modifier = Modifier.size(20.dp))
                }
            }
        }

        // The counts are Long, so many large group counts cannot overflow Int. This sum ignores
        // the filter, while `total` in the header is the count for the current filter.
        val totalCount = groupStats.sumOf { it.count }

        // 筛选栏
        Row(
            modifier = Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the chip that is already selected does nothing, so it never triggers a
            // reload.
            FilterChip(
                selected = filterGroupId == null,
                onClick = {
                    if (filterGroupId != null) {
                        filterGroupId = null
                        loadPage(1, reset = true)
                        scrollTop()
                    }
                },
                label = { Text("全部 $totalCount", fontSize = 12.sp) }
            )
            // There is one chip per group from the last successful stats fetch. Each shows that
            // group's own count.
            groupStats.forEach { g ->
                FilterChip(
                    selected = filterGroupId == g.id,
                    onClick = {
                        if (filterGroupId != g.id) {
                            filterGroupId = g.id
                            loadPage(1, reset = true)
                            scrollTop()
                        }
                    },
                    label = { Text("${g.name} ${g.count}", fontSize = 12.sp) }
                )
            }
        }

        // The loader replaces the whole list area, so neither lazy layout is composed during a
        // reset.
        if (loading) {
            LoadingView()
        } else if (error != null) {
            // Retry reloads page 1 with whatever filter is selected.
            ErrorView(error!!, onRetry = { loadPage(1, reset = true) })
        } else if (words.isEmpty()) {
            EmptyView("暂无错词\n去「练习」里做几轮默写吧")
        } else {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // For example, a width of 700dp gives 2 columns, and 950dp gives 3.
                val columns = when {
                    maxWidth >= 900.dp -> 3
                    maxWidth >= 600.dp -> 2
                    else -> 1
                }

                // The footer exists only while appending. Null adds no extra item, so it does not
                // count toward totalItemsCount.
                val footerItem: @Composable (() -> Unit)? = if (loadingMore) {
                    {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                } else null

                // A single column uses listState, and two or three columns use gridState, so the
                // near-bottom check follows whichever layout is shown.
                if (columns == 1) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are keyed by word id so their state follows the word when pages are
                        // appended.
                        items(words, key = { it.id }) { word ->
                            WordRow(
                                word = word,
                                marking = markingWordId == word.id,
                                onMark = { status -> doMark(word, status) },
                                onFeedback = { feedbackWord = word }
                            )
                        }
                        // The spinner sits after the last word, which is where the near-bottom
                        // check is watching.
                        if (footerItem != null) item { footerItem() }
                    }
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The grid rows use the same keys and callbacks as the list rows, so
                        // switching width changes only the layout.
                        items(words, key = { it.id }) { word ->
                            WordRow(
                                word = word,
                                marking = markingWordId == word.id,
                                onMark = { status -> doMark(word, status) },
                                onFeedback = { feedbackWord = word }
                            )
                        }
                        if (footerItem != null) item { footerItem() }
                    }
                }
            }
        }
    }

    if (feedbackWord != null) {
        // Copying to a val gives the submit lambda the word captured at this composition, not a
        // later value of feedbackWord.
        val w = feedbackWord!!
        WordFeedbackDialog(
            word = w,
            submitting = feedbackSubmitting,
            onDismiss = { feedbackWord = null },
            onSubmit = { types, remark -> doFeedback(w, types, remark) }
        )
    }
}
