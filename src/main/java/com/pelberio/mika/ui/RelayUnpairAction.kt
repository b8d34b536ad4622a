/*
 * Delegates relay unpairing to the runtime with no extra steps.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun unpairRelayAction(runtime: McpRuntime) {
    runtime.unpairRelay()
}
