/*
 * Shows the header's verdict text, as given, as the value of a summary row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

/** 本次运行的结论。 */
private class HeaderVerdictRow(private val header: TimelineHeader) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        RowValue(header.verdict)
    }
}
