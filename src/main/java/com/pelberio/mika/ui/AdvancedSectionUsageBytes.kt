package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

// Trailing size value of a usage row.
private class AdvancedSectionUsageBytes(private val bytes: Long) {
    /**
     * Uses SandboxCopy.size, like workspace rows, so all sizes format alike.
     */
    @Composable
    operator fun RowScope.invoke() {
        RowValue(SandboxCopy.size(bytes))
    }
}
