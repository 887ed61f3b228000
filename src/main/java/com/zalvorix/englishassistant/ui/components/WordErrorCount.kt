/*
 * Shows a word's error count as a small error-coloured label with 8 dp horizontal and 4 dp
 * vertical padding.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.theme.Error

@Composable
private fun WordErrorCount(word: WordApiClient.Word) {
    // The count is prefixed with 错, so an errorCount of 3 reads 错3.
    Text(
        text = "错${word.errorCount}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Error,
        fontSize = 12.sp,
    )
}
