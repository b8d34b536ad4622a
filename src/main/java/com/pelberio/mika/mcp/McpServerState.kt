package com.pelberio.mika.mcp

/** The computer-access listener: off, bound to [Listening.port], or failed to start. */
sealed class McpServerState {
    data object Off : McpServerState()
    data class Listening(val port: Int) : McpServerState()
    data class Failed(val message: String) : McpServerState()
}
