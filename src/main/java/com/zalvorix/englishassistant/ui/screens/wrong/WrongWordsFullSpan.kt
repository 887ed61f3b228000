package com.zalvorix.englishassistant.ui.screens.wrong

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Lets the footer take up a whole grid row.
internal object WrongWordsFullSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * maxLineSpan is the column count, so with 3 columns the span is 3.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(spanScope.maxLineSpan)
}
