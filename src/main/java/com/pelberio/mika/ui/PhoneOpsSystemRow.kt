/*
 * Maps the system-version flags to that row's trailing value: unsupported, available, or meets
 * requirements.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class PhoneOpsSystemRow(
    private val tooOld: Boolean,
    private val focusWarning: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // tooOld is checked first, so when both flags are true the row shows unsupported in Bad
        // tone rather than the focus warning.
        if (tooOld) {
            RowValue(stringResource(R.string.pill_unsupported), ValueTone.Bad)
        } else if (focusWarning) {
            RowValue(stringResource(R.string.pill_available), ValueTone.Plain)
        } else {
            RowValue(stringResource(R.string.settings_meets), ValueTone.Ok)
        }
    }
}
