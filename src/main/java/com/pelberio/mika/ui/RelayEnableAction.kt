/*
 * Forwards the relay on/off toggle to the runtime unchanged.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun setRelayEnabledAction(runtime: McpRuntime, on: Boolean) {
    runtime.setRelayEnabled(on)
}
