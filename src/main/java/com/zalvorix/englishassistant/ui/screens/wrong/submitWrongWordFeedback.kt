/*
 * Submits feedback for a word's id, and a null remark is sent as an empty string.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import com.zalvorix.englishassistant.data.WordApiClient

internal suspend fun submitWrongWordFeedback(
    token: String,
    word: WordApiClient.Word,
    types: List<String>,
    remark: String?
): String = WordApiClient.submitFeedback(token, word.id, types, remark.orEmpty())
