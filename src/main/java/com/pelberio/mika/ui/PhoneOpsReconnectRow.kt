/*
 * Chooses the trailing value for the built-in shell row. It shows the reconnect link when
 * reconnect is set, and otherwise the supplied status text and tone.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class PhoneOpsReconnectRow(
    private val reconnect: Boolean,
    private val hText: String,
    private val hTone: ValueTone,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The reconnect link replaces the status value entirely.
        if (reconnect) {
            RowValue(PhoneSetupCopy.RECONNECT, ValueTone.Link)
        } else {
            RowValue(hText, hTone)
        }
    }
}
