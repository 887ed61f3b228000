/*
 * Builds the wrong-words lazy grid: one cell per word in the current list snapshot, then an
 * optional full-width loading footer at the end. Every cell gets a WrongWordsItemContent sharing
 * the same mutable states. Marking a word in a cell therefore removes it from words and refreshes
 * groupStats, and the change in words recomposes this grid.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvorix.englishassistant.data.WordApiClient
import kotlinx.coroutines.CoroutineScope

internal class WrongWordsGridContent(
    private val loadingFooter: (@Composable () -> Unit)?,
    private val words: MutableState<List<WordApiClient.Word>>,
    private val markingWordId: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val groupStats: MutableState<List<WordApiClient.GroupStat>>,
    private val feedbackWord: MutableState<WordApiClient.Word?>
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Read once so the count, the keys, the content types and the cell bodies all index the
        // same snapshot. A later words.value could be shorter, and indexing into it could run past
        // its end.
        val currentWords = words.value
        scope.items(
            count = currentWords.size,
            key = WrongWordsKeyAt({ word: WordApiClient.Word -> word.id }, currentWords),
            contentType = WrongWordsContentTypeAt(WrongWordsNullContentType, currentWords)
        ) { index ->
            with(
                WrongWordsItemContent(
                    items = currentWords,
                    markingWordId = markingWordId,
                    context = context,
                    scope = this@WrongWordsGridContent.scope,
                    words = words,
                    groupStats = groupStats,
                    feedbackWord = feedbackWord
                )
            ) {
                Content(index)
            }
        }
        val footer = loadingFooter
        if (footer != null) {
            scope.item(span = WrongWordsFullSpan) {
                with(WrongWordsFooterItem(footer)) {
                    Content()
                }
            }
        }
    }
}
