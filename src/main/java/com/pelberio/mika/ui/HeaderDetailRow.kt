/*
 * Shows one fixed helper string as the value of a summary card row, called like a function with
 * the row scope.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

/** 摘要卡辅助行。 */
private class HeaderDetailRow(private val text: String) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        RowValue(text)
    }
}
