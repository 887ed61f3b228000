/*
 * Fetches one page of wrong words, 20 per page, filtered by the group id currently held in
 * filterGroupId.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import androidx.compose.runtime.MutableState
import com.zalvorix.englishassistant.data.WordApiClient

internal suspend fun loadWrongWordsPage(
    token: String,
    page: Int,
    filterGroupId: MutableState<String>
): WordApiClient.WordPage {
    return WordApiClient.getWrongWords(token, page, 20, filterGroupId.value)
}
