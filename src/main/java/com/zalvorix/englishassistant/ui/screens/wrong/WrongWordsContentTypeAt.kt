/*
 * Turns a per-item content-type function into a lookup by index over one fixed list.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

internal class WrongWordsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
