/*
 * Forwards the relay device-access toggle to the runtime unchanged.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun setRelayDeviceAccessAction(runtime: McpRuntime, on: Boolean) {
    runtime.setRelayDeviceAccess(on)
}
