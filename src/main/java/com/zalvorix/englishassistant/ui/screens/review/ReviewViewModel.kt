/*
 * Runs a flashcard review: load fetches the review words, shuffles them and resets the position,
 * then markAndNext sends the chosen status for the current card and moves on. index walks through
 * words and flipped tracks the card side. finished is set either when the fetch returns nothing or
 * when the last card is marked. goPrev steps back one card.
 */
package com.zalvorix.englishassistant.ui.screens.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zalvorix.englishassistant.data.WordApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReviewViewModel : ViewModel() {
    var words by mutableStateOf<List<WordApiClient.Word>>(emptyList())
    var index by mutableStateOf(0)
    var flipped by mutableStateOf(false)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var finished by mutableStateOf(false)
    var showExitDialog by mutableStateOf(false)
    var marking by mutableStateOf(false)

    fun load(token: String) {
        viewModelScope.launch {
            // Every reload restarts from the first card and clears an earlier finish.
            loading = true; error = null; finished = false
            index = 0; flipped = false
            try {
                words = withContext(Dispatchers.IO) { WordApiClient.getReviewWords(token) }.shuffled()
                if (words.isEmpty()) finished = true
            } catch (_: WordApiClient.AuthExpiredException) {
                // 登录过期：不做处理
            } catch (e: Exception) { error = e.message ?: "加载失败" }
            loading = false
        }
    }

    /** 标记当前词，成功后更新内存中的状态，然后前进到下一个词 */
    fun markAndNext(token: String, status: Int, onError: () -> Unit) {
        // Does nothing when index is out of range, such as after an empty load.
        val word = words.getOrNull(index) ?: return
        marking = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { WordApiClient.markWord(token, word.id, status) }
                // Only the local copy gets the new status, and only after the server call
                // succeeds.
                words = words.map { if (it.id == word.id) it.copy(markStatus = status) else it }
            } catch (_: WordApiClient.AuthExpiredException) {
                // 登录过期：不做处理
            } catch (_: Exception) {
                // 标记失败不阻断流程
                onError()
            }
            marking = false
            // Advances whether the mark succeeded or failed, so a failure never blocks the review;
            // the last card sets finished instead of moving index.
            if (index + 1 >= words.size) {
                finished = true
            } else {
                index++; flipped = false
            }
        }
    }

    fun goPrev() {
        if (index <= 0) return
        // A card returned to is shown already flipped.
        index--; flipped = true
    }
}
