/*
 * Turns MCP tool descriptors into agent tools and runs their calls. mcpApprovalRisk ranks
 * annotations into a Risk, assembleMcpTool wraps construction so one bad descriptor yields a
 * McpFailedTool plus a message instead of an exception, and mcpToolName builds a sanitized name.
 * mcpExecution charges the budget before calling, then returns a bounded preview, storing
 * oversized text through the result store.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Map MCP `annotations` to an approval [Risk]. Anything not marked destructive,
 * open-world or (trusted) read-only falls back to Change.
 */
fun mcpApprovalRisk(a: McpAnnotations, trust: McpTrust = McpTrust.TrustAnnotations): Risk =
    when {
        // Checks run in order, so a tool hinted both destructive and read-only still maps to
        // Irreversible, and open-world outranks read-only.
        a.destructiveHint == true -> Risk(ActionRisk.Irreversible)
        a.openWorldHint == true -> Risk(ActionRisk.External)
        // readOnlyHint only lowers the risk when annotations are trusted.
        a.readOnlyHint == true && trust == McpTrust.TrustAnnotations -> Risk(ActionRisk.Read)
        else -> Risk(ActionRisk.Change)
    }

/**
 * Build one tool; on failure return an [McpFailedTool] carrying the reason
 * instead of throwing.
 */
fun assembleMcpTool(
    capability: String,
    endpoint: McpEndpoint,
    descriptor: McpToolDescriptor,
    assemble: () -> AgentTool,
): McpToolAssembly = try {
    McpToolAssembly(assemble(), null)
} catch (e: Exception) {
    // The reason is kept on the failed tool, and the message prefixes the tool name, e.g. "tool
    // 'x': IOException: closed".
    val reason = mcpAssemblyReason(e)
    McpToolAssembly(
        McpFailedTool(
            capability,
            endpoint.serverId,
            descriptor,
            reason,
        ),
        "tool '${descriptor.name}': $reason",
    )
}

/**
 * Exception type and message, with whitespace collapsed and capped at 500 chars.
 */
fun mcpAssemblyReason(e: Exception): String = ("${e::class.simpleName ?: "Exception"}" +
    e.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty())
    .replace(Regex("\\s+"), " ").take(500)

/**
 * Every character outside ASCII letters, digits and underscore becomes an underscore: server
 * "my-srv" with tool "read.file" gives "mcp_my_srv__read_file".
 */
internal fun mcpToolName(serverId: String, toolName: String): String {
    val safeServer = serverId.replace(Regex("[^A-Za-z0-9_]"), "_")
    val safeTool = toolName.replace(Regex("[^A-Za-z0-9_]"), "_")
    return "mcp_${safeServer}__$safeTool"
}

internal suspend fun mcpExecution(
    capability: String,
    serverId: String,
    storeName: String,
    budget: McpBudget,
    costUnits: Long,
    resultStore: McpResultStore?,
    previewChars: Int,
    call: suspend () -> McpResult,
): ToolExecution {
    // The budget is charged before the call, so a refused charge returns mcp_cost_limit and the
    // endpoint is never contacted.
    if (!budget.charge(costUnits)) {
        return ToolExecution(
            buildJsonObject {
                put("ok", false)
                put("error", "mcp_cost_limit")
            },
        )
    }
    val result = call()
    // Text longer than previewChars must be saved first: with previewChars 1000, a 1500-char
    // result is stored and its first 1000 chars returned with truncated and the reference. With no
    // store, or a null save, the call yields mcp_result_too_large.
    val needsPersist = result.text.length > previewChars
    val ref = if (needsPersist) resultStore?.save(serverId, storeName, result.text) else null
    if (needsPersist && ref == null) {
        // Model gets a bounded error, not silent truncation.
        return ToolExecution(
            buildJsonObject {
                put("ok", false)
                put("error", "mcp_result_too_large")
            },
        )
    }
    val preview = if (needsPersist) result.text.take(previewChars) else result.text
    val content = buildJsonObject {
        // ok follows the server's error flag, and the preview is wrapped as untrusted before it
        // reaches the model.
        put("ok", !result.isError)
        put("text", Untrusted.wrap(preview))
        if (ref != null) put("fullResult", ref)
        if (needsPersist) put("truncated", true)
    }
    // Only the preview becomes an observation.
    return ToolExecution(
        content = content,
        observations = listOf(
            Observation(
                kind = ObsKind.Output,
                text = preview,
                source = capability,
                trust = Trust.Untrusted,
            ),
        ),
    )
}
