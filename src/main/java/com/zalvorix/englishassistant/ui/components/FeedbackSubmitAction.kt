/*
 * Holds the feedback form's shared selection and remark state, and on each click sends a list copy
 * of the selected codes together with the current remark text.
 */
package com.zalvorix.englishassistant.ui.components

import androidx.compose.runtime.MutableState

/** 提交按钮点击：把已选原因和备注一起交给 onSubmit */
private class FeedbackSubmitAction(
    private val onSubmit: (List<String>, String) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val remark: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        onSubmit(selected.value.toList(), remark.value)
    }
}
