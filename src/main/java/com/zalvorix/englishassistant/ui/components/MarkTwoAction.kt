/*
 * A click handler that always reports mark value 2 to onMark.
 */
package com.zalvorix.englishassistant.ui.components

private class MarkTwoAction(private val onMark: (Int) -> Unit) : (() -> Unit) {
    override fun invoke() {
        onMark(2)
    }
}
