/*
 * A text-change handler that writes each new remark string into the shared remark state.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.runtime.MutableState

private class RemarkChangeAction(private val remark: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(it: String) {
        remark.value = it
    }
}
