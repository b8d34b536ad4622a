/*
 * Passes the relay URL and pairing code to the runtime unchanged.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun pairRelayAction(runtime: McpRuntime, url: String, code: String) {
    runtime.pairRelay(url, code)
}
