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
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Routes authorised requests: `POST /mcp` is MCP's Streamable HTTP transport (JSON-RPC answered
 * with a plain JSON body) over [McpTaskTools]; `/api/v1…` is [RemoteTaskApi]. Both share one
 * [RemoteTaskService]. With deviceAccess false, the device tools and endpoint are left out.
 */
class RemoteEndpoints(
    tasks: RemoteTasks,
    private val version: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    device: DeviceAccess? = null,
) {
    private val service = RemoteTaskService(tasks)
    private val tools = McpTaskTools(service, device)
    private val taskTools = if (device == null) tools else McpTaskTools(service)
    private val api = RemoteTaskApi(service, version, device)
    private val taskApi = if (device == null) api else RemoteTaskApi(service, version)

    private val _activity = MutableStateFlow(RemoteActivity())
    val activity: StateFlow<RemoteActivity> = _activity.asStateFlow()

    fun handle(req: HttpRequest, deviceAccess: Boolean = true): HttpResponse {
        _activity.value = RemoteActivity(lastRequestAtMs = clock())
        return when {
            req.path == MCP -> mcp(req, if (deviceAccess) tools else taskTools)
            req.path == RemoteTaskApi.ROOT || req.path.startsWith(RemoteTaskApi.ROOT + "/") ->
                (if (deviceAccess) api else taskApi).handle(req)
            else -> RemoteTaskApi.error(404, "not_found", "No such endpoint")
        }
    }

    private fun mcp(req: HttpRequest, tools: McpTaskTools): HttpResponse {
        // No server-sent stream is offered: GET (and DELETE of a session) are refused as the
        // transport allows.
        if (req.method != "POST") return HttpResponse(405, null, ByteArray(0), mapOf("Allow" to "POST"))
        val msg = runCatching { Json.parseToJsonElement(req.body.toString(Charsets.UTF_8)) as JsonObject }
            .getOrNull() ?: return rpc(JsonNull, error = PARSE_ERROR to "Body must be one JSON-RPC message")
        val id = msg["id"]
        val method = (msg["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A notification or a response from the client needs no answer.
        if (id == null || method == null) return HttpResponse(202, null, ByteArray(0))
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> rpc(id, buildJsonObject {
                val asked = (params["protocolVersion"] as? JsonPrimitive)?.content
                put("protocolVersion", if (asked in PROTOCOLS) asked else PROTOCOLS.first())
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") { put("name", "mika"); put("version", version) }
            })
            "ping" -> rpc(id, JsonObject(emptyMap()))
            "tools/list" -> rpc(id, buildJsonObject { put("tools", tools.definitions()) })
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.content
                if (name == null || !tools.has(name)) return rpc(id, error = INVALID_PARAMS to "Unknown tool: $name")
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                rpc(id, try {
                    val out = runBlocking { tools.call(name, args) }
                    toolResult(out.toString(), false) { put("structuredContent", out) }
                } catch (e: McpTaskTools.ToolError) {
                    toolResult(e.message.orEmpty(), true) {}
                })
            }
            else -> rpc(id, error = METHOD_NOT_FOUND to "Method not found: $method")
        }
    }

    private fun toolResult(text: String, isError: Boolean, more: JsonObjectBuilder.() -> Unit) =
        buildJsonObject {
            putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
            more()
            put("isError", isError)
        }

    private fun rpc(id: JsonElement, result: JsonObject? = null, error: Pair<Int, String>? = null) =
        HttpResponse.json(200, buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            if (error != null) {
                putJsonObject("error") { put("code", error.first); put("message", error.second) }
            } else {
                put("result", result ?: JsonObject(emptyMap()))
            }
        }.toString())

    private companion object {
        const val MCP = "/mcp"
        val PROTOCOLS = listOf("2025-03-26", "2025-06-18", "2024-11-05")
        const val PARSE_ERROR = -32700
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
    }
}
