package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.mcp.McpTaskTools
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The server's routes: MCP over streamable HTTP (JSON replies) at `/mcp` with the task tools, and
 * the JSON task API under [RemoteTaskApi.ROOT]. [handle]'s `deviceAccess` false hides the device
 * tools and state (the relay's own switch).
 */
class RemoteEndpoints(
    tasks: RemoteTasks,
    private val serverVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    device: DeviceAccess? = null,
) {
    private val service = RemoteTaskService(tasks)
    private val tools = McpTaskTools(service, device)
    private val plainTools = if (device == null) tools else McpTaskTools(service, null)
    private val api = RemoteTaskApi(service, serverVersion, device)
    private val plainApi = if (device == null) api else RemoteTaskApi(service, serverVersion, null)

    private val _activity = MutableStateFlow(RemoteActivity())
    val activity: StateFlow<RemoteActivity> = _activity.asStateFlow()

    fun handle(req: HttpRequest, deviceAccess: Boolean = true): HttpResponse {
        _activity.value = RemoteActivity(lastRequestAtMs = clock())
        return when {
            req.path == "/mcp" -> if (req.method == "POST") mcp(req, if (deviceAccess) tools else plainTools) else
                RemoteTaskApi.error(405, "method_not_allowed", "POST JSON-RPC to /mcp", mapOf("Allow" to "POST"))
            req.path == RemoteTaskApi.ROOT || req.path.startsWith(RemoteTaskApi.ROOT + "/") ->
                (if (deviceAccess) api else plainApi).handle(req)
            else -> RemoteTaskApi.error(404, "not_found", "No such endpoint")
        }
    }

    private fun mcp(req: HttpRequest, tools: McpTaskTools): HttpResponse {
        val msg = runCatching { Json.parseToJsonElement(req.body.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()
            ?: return rpc(JsonNull) { put("error", error(-32700, "Parse error")) }
        val id = msg["id"] ?: return HttpResponse(202, emptyMap(), ByteArray(0)) // a notification
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result: JsonObject = when ((msg["method"] as? JsonPrimitive)?.contentOrNull) {
            "initialize" -> buildJsonObject {
                val asked = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
                put("protocolVersion", asked?.takeIf { it in PROTOCOLS } ?: PROTOCOLS.first())
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "mika"); put("version", serverVersion) }
            }
            "ping" -> JsonObject(emptyMap())
            "tools/list" -> buildJsonObject { put("tools", tools.definitions()) }
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                if (!tools.has(name)) return rpc(id) { put("error", error(-32602, "Unknown tool: $name")) }
                try {
                    val out = runBlocking { tools.call(name, args) }
                    toolResult(out.toString(), false) { put("structuredContent", out) }
                } catch (e: McpTaskTools.ToolError) {
                    toolResult(e.message.orEmpty(), true) {}
                }
            }
            else -> return rpc(id) { put("error", error(-32601, "Method not found")) }
        }
        return rpc(id) { put("result", result) }
    }

    private fun toolResult(text: String, isError: Boolean, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject {
            putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
            put("isError", isError)
            more()
        }

    private fun error(code: Int, message: String) = buildJsonObject { put("code", code); put("message", message) }

    private fun rpc(id: JsonElement, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        HttpResponse.json(200, buildJsonObject { put("jsonrpc", "2.0"); put("id", id); body() }.toString())

    private companion object {
        val PROTOCOLS = listOf("2025-03-26", "2024-11-05")
    }
}
