package com.zalvorix.englishassistant.ui.screens.wrong

import com.zalvorix.englishassistant.data.WordApiClient

/**
 * Only the word's id is sent, together with the status.
 */
internal suspend fun markWrongWord(token: String, word: WordApiClient.Word, status: Int) {
    WordApiClient.markWord(token, word.id, status)
}
