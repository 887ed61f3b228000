/*
 * Shows the name of the group a word belongs to as a small label in the theme's primary colour.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.theme.Primary

@Composable
private fun WordGroupName(word: WordApiClient.Word) {
    // It uses the same padding and 12 sp size as the error-count label, so the two chips match.
    Text(
        text = word.groupName,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Primary,
        fontSize = 12.sp,
    )
}
