/*
 * Keeps keyboard visibility between emissions in a shared boolean ref, so focus is cleared only on
 * an up-to-down change while the field has focus.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Clears focus from the input field when the keyboard goes down.
internal class FocusClearCollector(
    private val wasUp: Ref.BooleanRef,
    private val focus: FocusManager,
    private val fieldFocusedDelegate: MutableState<Boolean>,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        if (wasUp.element && !value!! && fieldFocusedDelegate.value) focus.clearFocus()
        // Stored after the check so the next emission compares against this one.
        wasUp.element = value!!
    }

}
