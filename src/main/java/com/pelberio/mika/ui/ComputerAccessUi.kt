package com.pelberio.mika.ui

import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.mcp.McpServerState

/** What the computer-access page shows, gathered by [McpScreen] from the runtime. */
data class ComputerAccessUi(
    val server: McpServerState,
    val networkEnabled: Boolean,
    val usbEnabled: Boolean,
    val port: Int,
    val activity: RemoteActivity,
    val addresses: List<String>,
    val token: String?,
    val usbCommand: String,
    val relayEnabled: Boolean,
    val relayState: RelayState,
)
