/*
 * Runs the client side of an MCP handshake through caller-supplied request and notify functions,
 * so it works over any transport. It sends initialize, reads the server's protocol version, name
 * and instructions, then sends the initialized notification. Tools are always listed, and any
 * error there propagates. Resources and prompts are listed only when the initialize result
 * advertises them as objects under capabilities, and failures there yield empty lists. Every list
 * follows nextCursor pages through one shared helper.
 */
package com.pelberio.mika.core.cap.mcp

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Caps each list at 20 requests, so a server that keeps returning cursors cannot loop the
 * handshake forever.
 */
private const val MAX_PAGES = 20

/**
 * MCP client handshake, transport-agnostic:
 * `initialize` (adopt the server's negotiated protocol version) →
 * `notifications/initialized` → `tools/list` paging, then resources and prompts
 * when the server advertises those capabilities.
 */
suspend fun mcpHandshake(
    requestedProtocol: String,
    clientName: String,
    clientVersion: String,
    request: suspend (method: String, params: JsonObject) -> JsonObject,
    notify: suspend (method: String) -> Unit,
): McpHandshakeInfo {
    val init = request(
        "initialize",
        buildJsonObject {
            put("protocolVersion", requestedProtocol)
            putJsonObject("capabilities") {}
            putJsonObject("clientInfo") {
                put("name", clientName)
                put("version", clientVersion)
            }
        },
    )
    // Falls back to the requested version when the server omits it or sends a non-primitive value.
    val protocol = (init["protocolVersion"] as? JsonPrimitive)?.contentOrNull
        ?: requestedProtocol
    val serverName = (init["serverInfo"] as? JsonObject)?.get("name")
        ?.let { (it as? JsonPrimitive)?.contentOrNull }
    val instructions = (init["instructions"] as? JsonPrimitive)?.contentOrNull

    // Must come after initialize and before any list request.
    notify("notifications/initialized")

    val tools = mcPages(request, "tools/list", "tools", MAX_PAGES) { mcpToolDescriptor(it) }
    val capabilities = init["capabilities"] as? JsonObject
    val resources = if (capabilities?.get("resources") is JsonObject) {
        optionalPages(request, "resources/list", "resources") { mcpResourceDescriptor(it) }
    } else {
        emptyList()
    }
    val prompts = if (capabilities?.get("prompts") is JsonObject) {
        optionalPages(request, "prompts/list", "prompts") { mcpPromptDescriptor(it) }
    } else {
        emptyList()
    }
    return McpHandshakeInfo(
        protocolVersion = protocol,
        serverName = serverName,
        instructions = instructions,
        tools = tools,
        resources = resources,
        prompts = prompts,
    )
}

/** Follows list pagination via `nextCursor` (bounded, so a cursor loop terminates). */
private suspend fun <T> mcPages(
    request: suspend (String, JsonObject) -> JsonObject,
    method: String,
    key: String,
    maxPages: Int,
    parse: (JsonObject) -> T,
): List<T> {
    val out = mutableListOf<T>()
    var cursor: String? = null
    var pages = 0
    do {
        // The first request sends empty params; later ones carry the previous page's cursor.
        val params = buildJsonObject { cursor?.let { put("cursor", it) } }
        val result = request(method, params)
        (result[key] as? JsonArray)?.forEach { elem ->
            (elem as? JsonObject)?.let { out += parse(it) }
        }
        // A missing, null or blank nextCursor ends paging; array elements that are not objects
        // were skipped above.
        cursor = (result["nextCursor"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        pages++
    } while (cursor != null && pages < maxPages)
    return out
}

/** Lists that a server may advertise capability for but fail to serve. */
private suspend fun <T> optionalPages(
    request: suspend (String, JsonObject) -> JsonObject,
    method: String,
    key: String,
    parse: (JsonObject) -> T,
): List<T> = try {
    mcPages(request, method, key, MAX_PAGES, parse)
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    emptyList()
}
