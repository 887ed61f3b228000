/*
 * Renders one word row of the wrong-words grid and handles marking it. A mark tap launches a
 * coroutine that sends the status on the IO dispatcher, drops the word from the shared list and
 * reloads the group stats. markingWordId works as a one-at-a-time guard and drives the row's busy
 * state.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.WordRow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WrongWordsItemContent(
    private val items: List<WordApiClient.Word>,
    private val markingWordId: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val words: MutableState<List<WordApiClient.Word>>,
    private val groupStats: MutableState<List<WordApiClient.GroupStat>>,
    private val feedbackWord: MutableState<WordApiClient.Word?>
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val word = items[index]
        WordRow(
            word = word,
            marking = markingWordId.value == word.id,
            onMark = { status ->
                scope.launch {
                    // Only one mark may run at a time. An empty id means idle, so a tap while
                    // another word is being marked is ignored.
                    if (markingWordId.value.isNotEmpty()) return@launch
                    markingWordId.value = word.id
                    try {
                        // With no token the coroutine returns early, but the finally block still
                        // clears markingWordId.
                        val token = UserManager.getToken(context) ?: return@launch
                        withContext(Dispatchers.IO) { markWrongWord(token, word, status) }
                        words.value = words.value.filter { it.id != word.id }
                        groupStats.value = withContext(Dispatchers.IO) { loadWrongGroupStats(token) }
                    } catch (_: WordApiClient.AuthExpiredException) {
                    } catch (e: Exception) {
                        // Cancellation is rethrown so it propagates instead of showing the error
                        // toast.
                        if (e is CancellationException) throw e
                        Toast.makeText(context, "标记失败，请检查网络", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs on every exit from the try, including auth expiry, so the row never
                        // stays in marking state.
                        markingWordId.value = ""
                    }
                }
            },
            onFeedback = { feedbackWord.value = word }
        )
    }
}
