/*
 * Renders one word's card body: a row with the English word, its phonetic label and the Chinese
 * meaning, then a row of three mark chips. The chip whose level equals the entry in marks under
 * the word's id shows as selected. Tapping a chip sends the word id and level 1, 2 or 3 to onMark.
 * The caller owns marks, so the selection changes only when the caller updates it.
 */
package com.zalvorix.englishassistant.ui.screens.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.MarkChip
import com.zalvorix.englishassistant.ui.components.PhoneticLabel
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant

@Composable
internal fun ColumnScope.DictateMarkingCardContent(
    word: WordApiClient.Word,
    marks: Map<String, Int>,
    onMark: (String, Int) -> Unit
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column the leftover width, so the Chinese text sits at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(word.english, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                PhoneticLabel(word, 12.sp)
            }
            Text(word.chinese, fontSize = 13.sp, color = OnSurfaceVariant)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // A word with no entry in marks looks up null, so no chip is selected. For example,
            // marks of {id: 2} selects only the middle chip.
            MarkChip("已掌握", 1, marks[word.id] == 1, { onMark(word.id, 1) })
            Spacer(Modifier.width(4.dp))
            MarkChip("待巩固", 2, marks[word.id] == 2, { onMark(word.id, 2) })
            Spacer(Modifier.width(4.dp))
            MarkChip("未掌握", 3, marks[word.id] == 3, { onMark(word.id, 3) })
        }
    }
}
