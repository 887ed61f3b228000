/*
 * Wraps a composable footer so it can be emitted as the body of a lazy grid item.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class WrongWordsFooterItem(
    private val footer: @Composable () -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content() {
        footer()
    }
}
