/*
 * Draws the account connection status as one toned row value, choosing text and tone from the
 * sign-in flag and the model listing state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

private class AccountConnectionStatusRow(
    private val signedIn: Boolean,
    private val state: ListState,
) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        with(listRow) {
            // Signed-out is checked first, so a running or failed listing is only shown once
            // signed in.
            when {
                !signedIn -> RowValue(ModelsCopy.CHATGPT_SIGNED_OUT, ValueTone.Warn)
                state == ListState.Running -> RowValue(ModelsCopy.LISTING)
                state is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
                else -> RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
            }
        }
    }
}
