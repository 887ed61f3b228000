/*
 * Maps a list index to its item's key for a lazy layout.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

internal class WrongWordsKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
