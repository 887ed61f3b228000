/*
 * A click handler for one reason code: it removes the code if it is already selected, otherwise
 * adds it, replacing the whole set each time.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.runtime.MutableState

private class ToggleCodeAction(
    private val code: String,
    private val selected: MutableState<Set<String>>,
) : (() -> Unit) {
    override fun invoke() {
        selected.value = if (code in selected.value) selected.value - code else selected.value + code
    }
}
