/*
 * Passes the token to WordApiClient.getWrongGroupStats and returns its GroupStat list unchanged.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import com.zalvorix.englishassistant.data.WordApiClient

suspend fun loadWrongGroupStats(token: String): List<WordApiClient.GroupStat> {
    return WordApiClient.getWrongGroupStats(token)
}
