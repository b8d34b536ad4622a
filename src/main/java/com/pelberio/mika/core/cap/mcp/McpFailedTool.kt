/*
 * Stands in for an MCP tool that could not be assembled, keeping its server-prefixed name listed
 * while every execution returns the same fixed, non-recoverable error object.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk as ToolRisk
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class McpFailedTool(
    override val capability: String,
    private val serverId: String,
    private val descriptor: McpToolDescriptor,
    reason: String,
) : AgentTool {
    /**
     * Built once at construction and reused in both the description and every error result.
     */
    private val message = "MCP tool '${descriptor.name}' on server '$serverId' could not be assembled: $reason"
    /**
     * The trim removes surrounding whitespace, such as the leading newlines left when the
     * descriptor description is blank.
     */
    override val def = ToolDef(
        name = mcpToolName(serverId, descriptor.name),
        description = "${descriptor.description}\n\nUnavailable: $message".trim(),
    )
    override val verb = Verb.Interact
    /**
     * Read risk fits because execute only builds a local JSON object and never contacts the
     * server.
     */
    override val risk = Risk.Read
    override val approvalRisk = ToolRisk(ActionRisk.Read)
    override val offScreen = true

    override suspend fun execute(args: Args, context: ToolContext): ToolExecution =
        ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "mcp_tool_assembly_failed")
            put("server", serverId)
            put("tool", descriptor.name)
            put("message", message)
            put("recoverable", false)
        })
}
