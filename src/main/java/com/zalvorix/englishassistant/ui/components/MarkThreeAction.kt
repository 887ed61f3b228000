/*
 * A click handler that always reports mark value 3 to onMark.
 */
package com.zalvorix.englishassistant.ui.components

private class MarkThreeAction(private val onMark: (Int) -> Unit) : (() -> Unit) {
    override fun invoke() {
        onMark(3)
    }
}
