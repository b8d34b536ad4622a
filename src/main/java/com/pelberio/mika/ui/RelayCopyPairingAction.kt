/*
 * Builds copyable text from the current relay pairing and hands it to onCopy on the main
 * dispatcher; without a pairing, onCopy is never called.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.mcp.McpRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies either an MCP client config or a CLI connect command for the paired gateway.
internal suspend fun copyPairingAction(runtime: McpRuntime, mcp: Boolean, onCopy: (String) -> Unit) {
    runtime.relaySettings.pairing()?.let { pairing ->
        val text = if (mcp) {
            // Keeps the gateway's scheme and host but replaces its path with /mcp.
            val mcpUrl = RelayGateway.parse(pairing.gateway).newBuilder()
                .encodedPath("/mcp")
                .build()
                .toString()
            McpRuntime.clientConfig(mcpUrl, runtime.settings.token())
        } else {
            "mika connect --url ${pairing.gateway.removeSuffix("/")} --token-file /path/to/token"
        }
        withContext(Dispatchers.Main) { onCopy(text) }
    }
}
