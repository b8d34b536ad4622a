/*
 * Wraps a fixed label in a callable that draws it as a plain row value inside the row scope it is
 * given.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

private class AccountConnectionLabelRow(
    private val label: String,
) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        with(listRow) {
            RowValue(label)
        }
    }
}
