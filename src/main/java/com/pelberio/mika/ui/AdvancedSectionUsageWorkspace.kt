/*
 * Formats a workspace's byte count with SandboxCopy.size and shows it as a row's trailing value
 * inside a RowScope.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.ui.components.RowValue

// Trailing size value of a workspace usage row.
private class AdvancedSectionUsageWorkspace(private val w: WorkspaceUsage) {
    @Composable
    operator fun RowScope.invoke() {
        RowValue(SandboxCopy.size(w.bytes))
    }
}
