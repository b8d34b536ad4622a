/*
 * Keeps all eight values and callbacks as immutable fields, so each replay gets exactly what the
 * first call received.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

// Re-runs AdvancedSection with the same arguments when its scope recomposes.
private class AdvancedSectionRestart(
    private val status: SandboxStatus,
    private val networkAllowed: Boolean,
    private val isolationIssue: Boolean,
    private val onNetworkChange: (Boolean) -> Unit,
    private val onReset: () -> Unit,
    private val usage: SandboxUsage,
    private val onClear: (WorkspaceUsage) -> Unit,
    private val onClearAll: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments go by position, so they must follow AdvancedSection's parameter order; the two
        // Boolean values would swap without any error.
        AdvancedSection(
            status,
            networkAllowed,
            isolationIssue,
            onNetworkChange,
            onReset,
            usage,
            onClear,
            onClearAll,
        )
    }
}
