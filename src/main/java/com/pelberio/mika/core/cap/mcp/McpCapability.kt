/*
 * Wraps one connected MCP endpoint as a Capability. Descriptors are filtered by allowedTools,
 * where null allows every tool. Each one becomes an McpClientTool, and all of them share one
 * McpBudget. Resource_read and prompt_get tools are added only when the server lists resources or
 * prompts. Every assembly failure is collected while the object is constructed, and that list
 * alone decides status() and sections().
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 把一台接好的 MCP server 接成一个 [Capability]：按 allowedTools 过滤工具、计预算账，
 * 把 server 的工具接成 AgentTool；server 有 resources/prompts 时另加 resource_read / prompt_get 浏览工具。
 * 装配失败的条目记下来，status() 报 Degraded，sections() 告知模型。
 */
class McpCapability(
    connection: McpConnection,
    override val id: String,
) : Capability {
    private val endpoint = connection.endpoint
    /**
     * A single budget is built from maxCostUnits and passed to every client and synthetic tool, so
     * they all draw on one shared cost allowance.
     */
    private val budget = McpBudget(connection.maxCostUnits)
    /**
     * Matching is on the exact raw name, before sanitizing; a null allowedTools lets every
     * descriptor through.
     */
    private val descriptors: List<McpToolDescriptor> = endpoint.tools()
        .filter { connection.allowedTools?.contains(it.name) ?: true }
    // 该 server 原始工具名的规范化集合——装配 resources/prompts 包装工具时防跟server工具同名
    private val serverToolNames: Set<String> = descriptors.map { sanitize(it.name) }.toSet()
    /**
     * This must be declared above agentTools, since property initializers run in order and
     * agentTools appends to this list; it is only written during construction.
     */
    private val assemblyFailures = mutableListOf<String>()

    override fun status(): CapabilityStatus =
        if (assemblyFailures.isEmpty()) {
            CapabilityStatus.Available
        } else {
            CapabilityStatus.Degraded(assemblyFailures.joinToString("; "))
        }

    private val agentTools: List<AgentTool> =
        buildList {
            // assembly.tool is added even when assembly.failure is non-null, so a descriptor that
            // reports a failure still contributes a tool.
            descriptors.forEach { descriptor ->
                val assembly =
                    assembleMcpTool(id, endpoint, descriptor) {
                        McpClientTool(
                            id,
                            endpoint,
                            descriptor,
                            budget,
                            connection.resultStore,
                            connection.previewChars,
                            connection.trust,
                        )
                    }
                add(assembly.tool)
                assembly.failure?.let(assemblyFailures::add)
            }
            // server 有 resources 才暴露浏览工具；只取前 30 条进描述
            try {
                resourceTool(connection)?.let(::add)
            } catch (e: Exception) {
                assemblyFailures += "resource_read: ${mcpAssemblyReason(e)}"
            }
            // 同上：有 prompts 才暴露 prompt_get 工具
            try {
                promptTool(connection)?.let(::add)
            } catch (e: Exception) {
                assemblyFailures += "prompt_get: ${mcpAssemblyReason(e)}"
            }
        }

    override fun tools(): List<AgentTool> = agentTools

    /**
     * The prompt section appears only when something failed; each failure is listed on its own "-
     * " line.
     */
    override fun sections(env: PromptEnv): List<String> =
        if (assemblyFailures.isEmpty()) {
            emptyList()
        } else {
            listOf(
                "MCP server '${endpoint.serverId}' was only partially assembled. " +
                    "Other tools remain available.\n" +
                    assemblyFailures.joinToString(separator = "\n") { "- $it" },
            )
        }

    /** 该 server 有 resources 时造 resource_read 浏览工具；否则 null */
    private fun resourceTool(connection: McpConnection): AgentTool? {
        val resources = endpoint.resources()
        // The check uses sanitized names, so a server tool named "resource-read" also blocks this
        // wrapper.
        if (resources.isEmpty() || "resource_read" in serverToolNames) return null
        // 描述里列出资源 URI 给模型当候选——取前 30 条避免 token 爆
        val available = resources.take(30).joinToString(", ") { it.uri }
        val def = ToolDef(
            "mcp_${sanitize(endpoint.serverId)}__resource_read",
            "Read a resource from the MCP server. Available: $available".take(4000),
            mapOf("uri" to buildJsonObject {
                put("type", "string"); put("description", "Resource URI from the list: $available".take(4000))
            }),
            listOf("uri"),
        )
        return McpSyntheticTool(
            id, endpoint.serverId, def,
            budget, connection.resultStore, connection.previewChars,
            "resource_read",
        ) { args -> endpoint.readResource(args["uri"]?.jsonPrimitive?.contentOrNull ?: "") }
    }

    /** 该 server 有 prompts 时造 prompt_get 浏览工具；否则 null */
    private fun promptTool(connection: McpConnection): AgentTool? {
        val prompts = endpoint.prompts()
        // As with resource_read, a server tool whose name sanitizes to "prompt_get" suppresses
        // this wrapper.
        if (prompts.isEmpty() || "prompt_get" in serverToolNames) return null
        val available = prompts.take(30).joinToString(", ") { it.name }
        val def = ToolDef(
            "mcp_${sanitize(endpoint.serverId)}__prompt_get",
            "Get a prompt template from the MCP server. Available: $available".take(4000),
            mapOf(
                "name" to buildJsonObject {
                    put("type", "string"); put("description", "Prompt name: $available".take(4000))
                },
                "arguments" to buildJsonObject {
                    put("type", "object"); put("description", "Prompt arguments (see the prompt description on the server)")
                },
            ),
            listOf("name"),
        )
        return McpSyntheticTool(
            id, endpoint.serverId, def,
            budget, connection.resultStore, connection.previewChars,
            "prompt_get",
        ) { args ->
            val name = args["name"]?.jsonPrimitive?.contentOrNull ?: ""
            // An arguments value that is absent or not an object is replaced by an empty
            // JsonObject.
            val arguments = args["arguments"] as? JsonObject ?: JsonObject(emptyMap())
            endpoint.getPrompt(name, arguments)
        }
    }

    // 非字母数字下划线的字符一律换成 _
    private fun sanitize(name: String): String = Regex("[^A-Za-z0-9_]").replace(name, "_")

}
