package com.pelberio.mika.core.cap.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Transport to one MCP server. Resources and prompts are optional; by default none are listed and
 * requests for them return an error result.
 */
interface McpEndpoint {
    val serverId: String
    fun tools(): List<McpToolDescriptor>
    /**
     * Listing nothing by default matches readResource and getPrompt, which report an error result
     * instead of throwing.
     */
    fun resources(): List<McpResourceDescriptor> = emptyList()
    fun prompts(): List<McpPromptDescriptor> = emptyList()
    suspend fun call(name: String, arguments: JsonObject): McpResult
    suspend fun readResource(uri: String): McpResult = McpResult(
        text = "MCP server does not support resources",
        isError = true,
    )
    suspend fun getPrompt(name: String, arguments: JsonObject): McpResult = McpResult(
        text = "MCP server does not support prompts",
        isError = true,
    )
}
