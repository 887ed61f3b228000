/*
 * A click handler that always reports mark value 1 to onMark.
 */
package com.zalvorix.englishassistant.ui.components

private class MarkOneAction(private val onMark: (Int) -> Unit) : (() -> Unit) {
    override fun invoke() {
        onMark(1)
    }
}
