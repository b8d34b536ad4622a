/*
 * Adapts one MCP tool descriptor into an AgentTool. Construction derives the tool definition from
 * the descriptor's JSON input schema and fixes the approval and tool risk once from its
 * annotations; execute delegates to mcpExecution, which charges the budget and forwards the
 * arguments to the endpoint.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class McpClientTool(
    override val capability: String,
    private val endpoint: McpEndpoint,
    private val descriptor: McpToolDescriptor,
    private val budget: McpBudget,
    private val resultStore: McpResultStore?,
    private val previewChars: Int,
    trust: McpTrust,
) : AgentTool {
    private val schema = descriptor.inputSchema
    private val approval = mcpApprovalRisk(descriptor.annotations, trust)
    /**
     * Property values that are not JSON objects become empty objects and non-string required
     * entries are dropped; a missing or mistyped properties or required field yields an empty map
     * or list.
     */
    override val def = ToolDef(
        name = mcpToolName(endpoint.serverId, descriptor.name),
        description = descriptor.description,
        properties = (schema["properties"] as? JsonObject)
            ?.mapValues { (it.value as? JsonObject) ?: JsonObject(emptyMap()) }
            ?: emptyMap(),
        required = (schema["required"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            ?: emptyList(),
    )
    // Tool risk follows the approval level: Read -> Read, Change -> Write, anything else -> External.
    override val verb = Verb.Interact
    override val risk = when (approval.level) {
        ActionRisk.Read -> Risk.Read
        ActionRisk.Change -> Risk.Write
        else -> Risk.External
    }
    override val approvalRisk = approval
    override val offScreen = true
    /**
     * Since risk comes from approval, only tools whose read-only hint was honored go unlogged.
     */
    override val logged = risk != Risk.Read   // mutations are logged; reads are not

    /**
     * The raw descriptor name, not the sanitized def name, is both the store name and the name
     * sent to the endpoint, and the arguments are passed on as a.o.
     */
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = mcpExecution(
        capability,
        endpoint.serverId,
        descriptor.name,
        budget,
        descriptor.estimatedCostUnits,
        resultStore,
        previewChars,
    ) { endpoint.call(descriptor.name, a.o) }
}
