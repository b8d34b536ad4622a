/*
 * Connects to a remote MCP server over HTTP and holds the state of that connection. The
 * companion's connect runs the whole handshake and discovery through companion helpers. It then
 * builds an endpoint that keeps the negotiated protocol version, the session id and the discovered
 * tool, resource and prompt lists, and none of these change afterwards. Each request is a JSON-RPC
 * POST whose reply body is read whole and parsed as one JSON object or as SSE events, keeping only
 * the message whose id matches. Request ids come from one AtomicLong that the handshake starts and
 * the endpoint keeps using, so ids never repeat within a connection.
 */
package com.pelberio.mika.core.cap.mcp

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A connected remote MCP server reachable as Streamable HTTP (2025-03-26): one endpoint
 * URL, JSON-RPC messages POSTed to it, each answer returned as `application/json` or a
 * `text/event-stream` body. Plain request/response RPC — no response streaming handler.
 *
 * Stateless servers work too: a missing `Mcp-Session-Id` is simply never sent.
 * Server-initiated messages (elicitation, sampling, roots …) are ignored; only the
 * response matching the request id is read. A server that opens an SSE stream and
 * never sends the response trips the user-tunable timeout rather than answering.
 */
class HttpMcpEndpoint private constructor(
    override val serverId: String,
    private val url: HttpUrl,
    private val http: OkHttpClient,
    private val headers: Map<String, String>,
    private val protocolVersion: String,
    private val sessionId: String?,
    private val ids: AtomicLong,
    private val tools: List<McpToolDescriptor>,
    private val resources: List<McpResourceDescriptor>,
    private val prompts: List<McpPromptDescriptor>,
    private val timeoutSec: Int,
    /** The server's own name from `initialize.serverInfo.name`. */
    val serverName: String?,
    /** The server's `initialize.instructions`, when it sent any. */
    val instructions: String?,
) : McpEndpoint, Closeable {
    /**
     * Used only to turn reply bodies into JSON trees; a body or SSE event that fails to parse is
     * dropped instead of thrown, so it shows up later as a missing response.
     */
    private val messageJson = Json { ignoreUnknownKeys = true }

    // Redirects refused: the configured headers and the session id must not
    // follow the request to another host.
    private val client = http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    /**
     * These three return the lists read once during connect; nothing refreshes them, so items the
     * server adds later are not seen.
     */
    override fun tools(): List<McpToolDescriptor> = tools

    override fun resources(): List<McpResourceDescriptor> = resources

    override fun prompts(): List<McpPromptDescriptor> = prompts

    /**
     * Only McpClientException and IOException become error results; any other exception
     * propagates. When the IOException has no message, its class name is shown instead.
     */
    override suspend fun readResource(uri: String): McpResult = try {
        val params = buildJsonObject { put("uri", uri) }
        mcpResourceResult(rpc("resources/read", params))
    } catch (e: McpClientException) {
        McpResult(e.message.orEmpty(), isError = true)
    } catch (e: IOException) {
        McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
    }

    override suspend fun getPrompt(name: String, arguments: JsonObject): McpResult = try {
        val params = buildJsonObject {
            put("name", name)
            put("arguments", arguments)
        }
        mcpPromptResult(rpc("prompts/get", params))
    } catch (e: McpClientException) {
        McpResult(e.message.orEmpty(), isError = true)
    } catch (e: IOException) {
        McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
    }

    /**
     * The name is checked against the list from connect before any network traffic, so a tool
     * missing at connect time is refused locally even if the server offers it now.
     */
    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        if (tools.none { it.name == name }) return McpResult("unknown MCP tool: $name", isError = true)
        return try {
            val params = buildJsonObject {
                put("name", name)
                put("arguments", arguments)
            }
            val result = rpc("tools/call", params)
            // Parsing is guarded on its own, so a malformed result is reported as unreadable;
            // failures inside rpc skip this block and reach the outer catches.
            try {
                mcpToolResult(result)
            } catch (e: Exception) {
                McpResult("MCP server returned an unreadable result: ${e.message ?: e.javaClass.simpleName}", isError = true)
            }
        } catch (e: McpClientException) {
            McpResult(e.message.orEmpty(), isError = true)
        } catch (e: IOException) {
            McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
        }
    }

    /**
     * Releases the HTTP session: one best-effort `DELETE` carrying the `Mcp-Session-Id`;
     * nothing is sent when there is no session. The answer is not awaited.
     */
    override fun close() {
        val session = sessionId ?: return
        // runCatching keeps close from throwing if building or enqueueing the request fails.
        runCatching {
            val request = Request.Builder().url(url).delete()
            // User headers go first and the session and protocol headers after them, so here those
            // two replace any same-named user header, since OkHttp's header() replaces by
            // case-insensitive name.
            headers.forEach { (name, value) -> request.header(name, value) }
            request.header("MCP-Session-Id", session)
                .header("MCP-Protocol-Version", protocolVersion)
            // enqueue hands the call to OkHttp's dispatcher, so close returns at once without
            // waiting.
            client.newCall(request.build()).enqueue(
                object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) = Unit

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // Closing the response returns its connection to the pool; the status is
                        // never checked.
                        response.close()
                    }
                },
            )
        }
    }

    /** POST one JSON-RPC request and return its matching result (or throw on anomaly). */
    private suspend fun rpc(method: String, params: JsonObject): JsonObject {
        // Continues the counter started in connect. With one tools page and both optional lists
        // advertised, initialize is 1, tools/list 2, resources/list 3, prompts/list 4, and the
        // first request here gets 5.
        val id = ids.incrementAndGet()
        val request = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            put("params", params)
        }.toString()
        val raw = post(request)
        // The status is checked before the body, so a JSON-RPC error sent with an HTTP 4xx is
        // reported only by its status code.
        if (raw.code !in 200..299) throw McpClientException("MCP server returned HTTP ${raw.code} for $method")
        // An SSE body may carry notifications or server requests before the answer; the first
        // message whose id matches is used and the rest are discarded.
        val message = parseMessages(raw.body).firstOrNull { it.matchesId(id) }
            ?: throw McpClientException("MCP server returned no response for $method")
        // An error takes precedence over any result in the same message; an error that is not an
        // object, or has no message, gets the generic text.
        message["error"]?.let { error ->
            val errorMessage = (error as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull ?: "JSON-RPC error"
            throw McpClientException("MCP server rejected $method: $errorMessage")
        }
        // A result that is absent, null or not an object counts as no result.
        return message["result"] as? JsonObject
            ?: throw McpClientException("MCP server returned no result for $method")
    }

    /**
     * Reads the whole body into memory, so an SSE reply is parsed only after the server ends the
     * stream.
     */
    private suspend fun post(body: String): RawResponse {
        val request = Request.Builder().url(url)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .header("MCP-Protocol-Version", protocolVersion)
        // Sent only when initialize returned a session; the header is left out otherwise.
        if (sessionId != null) request.header("MCP-Session-Id", sessionId)
        // User headers cannot replace Content-Type or Accept set above.
        headers.forEach { (name, value) ->
            if (!name.equals("Content-Type", true) && !name.equals("Accept", true)) {
                // User headers come after the protocol and session headers, so a user header with
                // one of those names replaces them.
                request.header(name, value)
            }
        }
        // Uses the client that refuses redirects, so a 3xx answer reaches rpc as a non-2xx code
        // and fails there.
        val call = client.newCall(request.post(body.toRequestBody(JSON_MEDIA)).build())
        // timeoutSec goes to awaitBody, and the block turns the response into a RawResponse; the
        // member client sets no callTimeout of its own, unlike the client built in postRaw.
        return awaitBody(call, timeoutSec) { response ->
            RawResponse(
                code = response.code,
                sessionId = response.header("Mcp-Session-Id"),
                body = response.body?.string().orEmpty(),
            )
        }
    }

    /**
     * Every JSON-RPC message carried by an SSE body. Events without a data line and
     * payloads that are not objects (comments, retry hints) are skipped; multi-line
     * `data:` fields are concatenated before parsing.
     */
    private fun sseMessages(body: String): List<JsonObject> {
        // Collects the parsed messages in body order, which is the order rpc searches for the
        // matching id.
        val messages = mutableListOf<JsonObject>()
        // Holds the data: payloads of the event being read; flush empties it at each event
        // boundary.
        val data = StringBuilder()

        /**
         * Closes the current SSE event on a blank line: parse whatever `data:` lines
         * accumulated (skipping events without data, such as priming events, and
         * payloads that are not objects) and reset the accumulator for the next event.
         */
        fun flush() {
            if (data.isNotEmpty()) {
                // A payload that is not valid JSON is dropped with its event and does not fail the
                // rest of the body.
                runCatching { messageJson.parseToJsonElement(data.toString()) as? JsonObject }
                    .getOrNull()?.let(messages::add)
                data.clear()
            }
        }
        // lineSequence splits on \n, \r\n and \r, so streams framed with CRLF parse the same way.
        for (line in body.lineSequence()) {
            when {
                line.isBlank() -> flush() // event boundary
                // trimStart drops all whitespace after the colon, not just one space. Continuation
                // lines are joined with no separator, so data: {"a": followed by data: 1} becomes
                // {"a":1}.
                line.startsWith("data:") -> data.append(line.removePrefix("data:").trimStart())
                // id:, event:, retry:, and ":" comments do not affect the accumulator.
            }
        }
        // This final flush covers a body whose last event has no trailing blank line.
        flush()
        return messages
    }

    private fun parseMessages(body: String): List<JsonObject> {
        val trimmed = body.trimStart()
        // Only the first non-whitespace character picks the shape. A body starting with { is read
        // as one object; anything else, a JSON array included, goes to the SSE reader, which
        // returns nothing when there are no data: lines.
        return if (trimmed.startsWith("{")) {
            // The untrimmed body is parsed, since leading whitespace is valid JSON. A malformed
            // object yields an empty list, which rpc reports as no response.
            listOfNotNull(runCatching { messageJson.parseToJsonElement(body) as? JsonObject }.getOrNull())
        } else {
            sseMessages(body)
        }
    }

    /**
     * Ids are compared through their string content, so a numeric 3 and a string "3" both match
     * request 3, while 3.0 does not. Messages with other ids, and server-initiated requests (which
     * carry a method), are passed over.
     */
    private fun JsonObject.matchesId(id: Long) = "method" !in this && (this["id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() == id

    /**
     * Status, session header and full body of one reply; built by both the instance's post and the
     * companion's postRaw.
     */
    private data class RawResponse(val code: Int, val sessionId: String?, val body: String)

    companion object {
        /** Default MCP protocol revision requested in `initialize`. */
        const val PROTOCOL_VERSION = "2025-03-26"

        /**
         * Parser for the handshake, which runs before any instance and its messageJson exist.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * POST `initialize`, read the negotiated version from its result and the
         * `Mcp-Session-Id` from the headers, acknowledge with the
         * `notifications/initialized` notification, enumerate the tool pages and,
         * when advertised, the resources and prompts — the whole handshake behind this
         * one `runCatching`. A missing or refused `initialize` fails the result; the
         * transport is not probed further. A slow or hanging server is bounded by
         * [timeoutSec]; connect owns no timer of its own.
         */
        @Suppress("LongParameterList")
        suspend fun connect(
            serverId: String,
            url: String,
            http: OkHttpClient = OkHttpClient(),
            headers: Map<String, String> = emptyMap(),
            timeoutSec: Int = 60,
            clientName: String = "Mika",
            clientVersion: String = "1",
            protocolVersion: String = PROTOCOL_VERSION,
        ): Result<HttpMcpEndpoint> = runCatching {
            // The URL is checked before the timeout, so when both are invalid the URL error is
            // reported. Both failures end up in the Result; the timeout one is the
            // IllegalArgumentException thrown by require.
            val parsed = url.toHttpUrlOrNull() ?: throw McpClientException("invalid MCP server URL")
            require(timeoutSec in 1..600) { "timeoutSec must be 1..600" }

            // The same counter is later handed to the endpoint; initialize always gets id 1.
            val ids = AtomicLong(0)
            val initialize = ids.incrementAndGet()
            val initializeRequest = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", initialize)
                put("method", "initialize")
                putJsonObject("params") {
                    put("protocolVersion", protocolVersion)
                    // The empty object declares no client capabilities.
                    putJsonObject("capabilities") {}
                    putJsonObject("clientInfo") {
                        put("name", clientName)
                        put("version", clientVersion)
                    }
                }
            }.toString()
            // postRaw's defaults leave out the protocol and session headers on this first request,
            // since neither is known yet.
            val raw = postRaw(parsed, initializeRequest, headers, timeoutSec, http)
            if (raw.code !in 200..299) throw McpClientException("MCP initialize returned HTTP ${raw.code}")
            // The first message with the initialize id is the answer; any other messages in the
            // same SSE body are ignored.
            val response = parseMessages(raw.body)
                .firstOrNull { it.matchesId(initialize) }
                ?: throw McpClientException("MCP initialize returned no response")
            response["error"]?.let { error ->
                val message = (error as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull ?: "JSON-RPC error"
                throw McpClientException("MCP initialize rejected: $message")
            }
            val result = response["result"] as? JsonObject
                ?: throw McpClientException("MCP initialize returned no result")

            // A server that omits protocolVersion is assumed to speak the requested one; the
            // result is sent in the version header of every later request.
            val negotiated = (result["protocolVersion"] as? JsonPrimitive)?.contentOrNull ?: protocolVersion
            // Taken only from the initialize reply; it is null for stateless servers, and then no
            // session header is ever sent.
            val sessionId = raw.sessionId
            val serverName = ((result["serverInfo"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
            val instructions = (result["instructions"] as? JsonPrimitive)?.contentOrNull

            // Has no id because a notification gets no JSON-RPC reply. Its HTTP status is not
            // checked, and any failure other than cancellation is swallowed.
            val initialized = buildJsonObject {
                put("jsonrpc", "2.0")
                put("method", "notifications/initialized")
                putJsonObject("params") {}
            }.toString()
            // The acknowledgment is best effort: stateless servers commonly answer a
            // notification with an empty 202, never minting a session.
            runCatching { postRaw(parsed, initialized, headers, timeoutSec, http, sessionId, negotiated) }
                .exceptionOrNull()?.let { if (it is CancellationException) throw it }

            // Pages are fetched until nextCursor is missing or blank, or until MAX_TOOL_PAGES
            // requests are made. A server that always returns a cursor gives the first 20 pages
            // and no error.
            val discovered = mutableListOf<McpToolDescriptor>()
            var cursor: String? = null
            var page = 0
            do {
                val toolsRequest = ids.incrementAndGet()
                val listRequest = buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", toolsRequest)
                    put("method", "tools/list")
                    putJsonObject("params") {
                        // The first page sends empty params; later pages pass the server's cursor
                        // back unchanged.
                        cursor?.let { put("cursor", it) }
                    }
                }.toString()
                val listRaw = postRaw(parsed, listRequest, headers, timeoutSec, http, sessionId, negotiated)
                // Unlike resources and prompts, any failure while listing tools fails the whole
                // connect.
                if (listRaw.code !in 200..299) throw McpClientException("MCP tools/list returned HTTP ${listRaw.code}")
                val listResponse = parseMessages(listRaw.body)
                    .firstOrNull { it.matchesId(toolsRequest) }
                    ?: throw McpClientException("MCP tools/list returned no response")
                listResponse["error"]?.let { error ->
                    val message = (error as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull ?: "JSON-RPC error"
                    throw McpClientException("MCP tools/list rejected: $message")
                }
                val listResult = listResponse["result"] as? JsonObject
                    ?: throw McpClientException("MCP tools/list returned no result")
                (listResult["tools"] as? JsonArray)?.forEach { element ->
                    (element as? JsonObject)?.let { discovered.add(mcpToolDescriptor(it)) }
                }
                // A blank cursor counts as the end, so an empty-string cursor cannot keep the loop
                // going.
                cursor = (listResult["nextCursor"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                page++
            } while (cursor != null && page < MAX_TOOL_PAGES)

            // Only an object under resources or prompts starts that listing; a value such as true,
            // or null, does not.
            val capabilities = result["capabilities"] as? JsonObject
            val discoveredResources = if (capabilities?.get("resources") is JsonObject) {
                try {
                    // Cancellation is rethrown. Any other failure degrades to an empty list,
                    // discarding pages already read, and connect still succeeds.
                    listResources(parsed, headers, timeoutSec, http, sessionId, negotiated, ids)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            } else {
                emptyList()
            }
            val discoveredPrompts = if (capabilities?.get("prompts") is JsonObject) {
                try {
                    listPrompts(parsed, headers, timeoutSec, http, sessionId, negotiated, ids)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            } else {
                emptyList()
            }

            // The original http client and the shared ids counter go into the instance, which
            // builds its own client from that http client with redirects refused.
            HttpMcpEndpoint(
                serverId, parsed, http, headers, negotiated, sessionId, ids,
                discovered, discoveredResources, discoveredPrompts, timeoutSec, serverName, instructions,
            )
        }.onFailure { if (it is CancellationException) throw it }

        /**
         * Compares ids by string content like the member version, but does not check for a method
         * key.
         */
        private fun JsonObject.matchesId(id: Long) = (this["id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() == id

        /** Every resource page via `resources/list` + cursors. Capability-gated by callers. */
        @Suppress("LongParameterList")
        private suspend fun listResources(
            url: HttpUrl,
            headers: Map<String, String>,
            timeoutSec: Int,
            http: OkHttpClient,
            session: String?,
            protocolVersion: String,
            ids: AtomicLong,
        ): List<McpResourceDescriptor> {
            // Same paging rules and MAX_TOOL_PAGES cap as the tools loop; any failure throws, and
            // connect turns it into an empty list.
            val discovered = mutableListOf<McpResourceDescriptor>()
            var cursor: String? = null
            var page = 0
            do {
                // Each page takes a fresh id from the shared counter, so later endpoint requests
                // continue after it.
                val id = ids.incrementAndGet()
                val request = buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", id)
                    put("method", "resources/list")
                    putJsonObject("params") {
                        cursor?.let { put("cursor", it) }
                    }
                }.toString()
                val raw = postRaw(url, request, headers, timeoutSec, http, session, protocolVersion)
                if (raw.code !in 200..299) throw McpClientException("MCP resources/list returned HTTP ${raw.code}")
                val response = parseMessages(raw.body).firstOrNull { it.matchesId(id) }
                    ?: throw McpClientException("MCP resources/list returned no response")
                // The error text is built by mcpErrorMessage here, while the initialize and tools
                // paths read the message field inline.
                response["error"]?.let { error ->
                    throw McpClientException("MCP resources/list rejected: ${mcpErrorMessage(error)}")
                }
                val result = response["result"] as? JsonObject
                    ?: throw McpClientException("MCP resources/list returned no result")
                (result["resources"] as? JsonArray)?.forEach { element ->
                    (element as? JsonObject)?.let { discovered.add(mcpResourceDescriptor(it)) }
                }
                cursor = (result["nextCursor"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                page++
            } while (cursor != null && page < MAX_TOOL_PAGES)
            return discovered
        }

        /** Every prompt page via `prompts/list` + cursors. Capability-gated by callers. */
        @Suppress("LongParameterList")
        private suspend fun listPrompts(
            url: HttpUrl,
            headers: Map<String, String>,
            timeoutSec: Int,
            http: OkHttpClient,
            session: String?,
            protocolVersion: String,
            ids: AtomicLong,
        ): List<McpPromptDescriptor> {
            // Mirrors listResources for prompts/list, with the same cap and the same handling of
            // failures by connect.
            val discovered = mutableListOf<McpPromptDescriptor>()
            var cursor: String? = null
            var page = 0
            do {
                val id = ids.incrementAndGet()
                val request = buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", id)
                    put("method", "prompts/list")
                    putJsonObject("params") {
                        cursor?.let { put("cursor", it) }
                    }
                }.toString()
                val raw = postRaw(url, request, headers, timeoutSec, http, session, protocolVersion)
                if (raw.code !in 200..299) throw McpClientException("MCP prompts/list returned HTTP ${raw.code}")
                val response = parseMessages(raw.body).firstOrNull { it.matchesId(id) }
                    ?: throw McpClientException("MCP prompts/list returned no response")
                response["error"]?.let { error ->
                    throw McpClientException("MCP prompts/list rejected: ${mcpErrorMessage(error)}")
                }
                val result = response["result"] as? JsonObject
                    ?: throw McpClientException("MCP prompts/list returned no result")
                (result["prompts"] as? JsonArray)?.forEach { element ->
                    (element as? JsonObject)?.let { discovered.add(mcpPromptDescriptor(it)) }
                }
                cursor = (result["nextCursor"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                page++
            } while (cursor != null && page < MAX_TOOL_PAGES)
            return discovered
        }

        /** Every JSON-RPC message carried by either response shape (see the member twin). */
        private fun parseMessages(body: String): List<JsonObject> {
            // Same shape decision and SSE rules as the member parseMessages and sseMessages,
            // repeated here because the handshake runs before an instance exists.
            val trimmed = body.trimStart()
            return if (trimmed.startsWith("{")) {
                listOfNotNull(runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull())
            } else {
                val messages = mutableListOf<JsonObject>()
                val data = StringBuilder()
                fun flush() {
                    if (data.isNotEmpty()) {
                        runCatching { json.parseToJsonElement(data.toString()) as? JsonObject }
                            .getOrNull()?.let(messages::add)
                        data.clear()
                    }
                }
                for (line in body.lineSequence()) {
                    when {
                        line.isBlank() -> flush()
                        line.startsWith("data:") -> data.append(line.removePrefix("data:").trimStart())
                    }
                }
                flush()
                messages
            }
        }

        /** The static POST shape the factory uses before an instance exists. */
        @Suppress("LongParameterList")
        private suspend fun postRaw(
            url: HttpUrl,
            body: String,
            headers: Map<String, String>,
            timeoutSec: Int,
            http: OkHttpClient,
            session: String? = null,
            protocolVersion: String? = null,
        ): RawResponse {
            val request = Request.Builder().url(url)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
            // The first POST passes no version, so MCP-Protocol-Version is sent only after
            // initialize has negotiated one.
            if (protocolVersion != null) request.header("MCP-Protocol-Version", protocolVersion)
            if (session != null) request.header("MCP-Session-Id", session)
            // As in post, user headers go last except Content-Type and Accept, so they can replace
            // the version and session headers.
            headers.forEach { (name, value) ->
                if (!name.equals("Content-Type", true) && !name.equals("Accept", true)) {
                    request.header(name, value)
                }
            }
            // newBuilder shares the caller's connection pool and dispatcher. callTimeout bounds
            // each whole call, including connecting, writing and reading, by timeoutSec.
            val call = http.newBuilder()
                .callTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false) // see the member twin
                .build().newCall(request.post(body.toRequestBody(JSON_MEDIA)).build())
            return awaitBody(call, timeoutSec) { response ->
                RawResponse(response.code, response.header("Mcp-Session-Id"), response.body?.string().orEmpty())
            }
        }

        /**
         * One cap for tools, resources and prompts alike: at most 20 list requests of each kind
         * per connect.
         */
        private const val MAX_TOOL_PAGES = 20
    }
}
