/*
 * Content-type function that gives every item a null content type.
 */
package com.zalvorix.englishassistant.ui.screens.wrong

internal object WrongWordsNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
