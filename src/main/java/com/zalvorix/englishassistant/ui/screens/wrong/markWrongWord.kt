package com.zalvorix.englishassistant.ui.screens.wrong

import com.zalvorix.englishassistant.data.WordApiClient

/**
 * Only the word's id is sent, together with the terminal status.
 */
internal suspend fun markWrongWord(token: String, word: WordApiClient.Word, terminalStatus: Int) {
    WordApiClient.markWord(token, word.id, terminalStatus)
}
