/*
 * Speaks JSON-RPC to a server over two channels: a long-lived GET event stream carries replies,
 * and separate POSTs carry requests. connect opens the stream and launches readEvents in a private
 * scope. It waits for an endpoint event naming the POST URL, runs mcpHandshake through request and
 * notify, then builds the endpoint from what the handshake described. Both request and rpc
 * register a CompletableDeferred in the shared pending map under a fresh id before posting, and
 * dispatch completes it when a stream message with that id arrives. When the stream ends or close
 * runs, every waiter still pending is failed at once, so callers do not sit out their timeout.
 */
package com.pelberio.mika.core.cap.mcp

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * MCP client for the legacy HTTP+SSE transport (protocol 2024-11-05): a long-lived GET stream
 * opens with an `endpoint` event; JSON-RPC requests then go up as POSTs to that endpoint, while
 * responses come back over the stream, matched by id.
 */
class LegacySseMcpEndpoint private constructor(
    override val serverId: String,
    private val pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
    private val ids: AtomicLong,
    private val timeoutSec: Int,
    private val sseCall: Call,
    private val scope: CoroutineScope,
    private val tools: List<McpToolDescriptor>,
    private val resources: List<McpResourceDescriptor>,
    private val prompts: List<McpPromptDescriptor>,
    private val post: suspend (String) -> okhttp3.Response,
    val serverName: String?,
    val instructions: String?,
) : McpEndpoint, Closeable {

    /**
     * Returns the list captured during connect; nothing here queries the server again.
     */
    override fun tools(): List<McpToolDescriptor> = tools

    override fun resources(): List<McpResourceDescriptor> = resources

    override fun prompts(): List<McpPromptDescriptor> = prompts

    /**
     * Sends resources/read and hands the result object to LegacyResultReader. Unlike call, the
     * reader is not wrapped in its own catch.
     */
    override suspend fun readResource(uri: String): McpResult {
        return try {
            val result = rpc(
                "resources/read",
                buildJsonObject { put("uri", uri) },
            )
            LegacyResultReader.resultToResource(result)
        } catch (e: McpClientException) {
            // A null exception message becomes empty text rather than the string "null".
            McpResult(e.message.orEmpty(), isError = true)
        } catch (e: IOException) {
            // With no message the class name stands in, e.g. "MCP server request failed:
            // SocketTimeoutException".
            McpResult("MCP server request failed: " + (e.message ?: e.javaClass.simpleName), isError = true)
        }
    }

    override suspend fun getPrompt(name: String, arguments: JsonObject): McpResult {
        return try {
            val result = rpc(
                "prompts/get",
                buildJsonObject {
                    put("name", name)
                    put("arguments", arguments)
                },
            )
            LegacyResultReader.resultToPrompt(result)
        } catch (e: McpClientException) {
            McpResult(e.message.orEmpty(), isError = true)
        } catch (e: IOException) {
            McpResult("MCP server request failed: " + (e.message ?: e.javaClass.simpleName), isError = true)
        }
    }

    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        // Names are checked against the tool list from the handshake, so an unknown tool never
        // reaches the server.
        if (tools.none { it.name == name }) {
            return McpResult("unknown MCP tool: " + name, isError = true)
        }
        return try {
            val result = rpc(
                "tools/call",
                buildJsonObject {
                    put("name", name)
                    put("arguments", arguments)
                },
            )
            try {
                // A result the reader cannot interpret is reported as an error result instead of
                // escaping the call.
                LegacyResultReader.resultToMcpResult(result)
            } catch (e: Exception) {
                McpResult("MCP server returned an unreadable result: " + (e.message ?: e.javaClass.simpleName), isError = true)
            }
        } catch (e: McpClientException) {
            McpResult(e.message.orEmpty(), isError = true)
        } catch (e: IOException) {
            McpResult("MCP server request failed: " + (e.message ?: e.javaClass.simpleName), isError = true)
        }
    }

    /**
     * The waiter is registered before posting, so a reply that arrives on the stream before the
     * POST response returns still finds it. The finally block removes the id on every path, so a
     * late reply to a timed-out call is dropped by dispatch.
     */
    private suspend fun rpc(method: String, params: JsonObject): JsonObject {
        val id = ids.incrementAndGet()
        val waiter = CompletableDeferred<JsonObject>()
        pending[id] = waiter
        return try {
            // Once readEvents has ended, no reply can arrive, so the call fails before posting.
            if (scope.coroutineContext[Job]?.children?.none { it.isActive } == true) {
                throw IOException("MCP SSE connection closed")
            }
            // Only the 2xx status of the POST response is checked, and use closes it; the JSON-RPC
            // reply itself arrives on the stream.
            post(buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", id)
                put("method", method)
                // params are copied key by key into a fresh object with the same content.
                put("params", buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
            }.toString()).use { response ->
                if (response.code !in 200..299) {
                    throw McpClientException("MCP server returned HTTP " + response.code + " for " + method)
                }
            }
            // timeoutSec is in seconds, so 60 gives a 60_000 ms wait. The wait starts only after
            // the POST returns, so it adds to the time spent posting.
            val response = withTimeoutOrNull(timeoutSec * 1_000L) {
                waiter.await()
            } ?: throw McpClientException("MCP server did not answer " + method + " in time")
            // A present error member wins even if a result is also present.
            val error = response["error"]
            if (error != null) {
                throw McpClientException("MCP server rejected " + method + ": " + mcpErrorMessage(error))
            }
            // A result that is JSON null, an array or a primitive counts as missing.
            response["result"] as? JsonObject
                ?: throw McpClientException("MCP server returned no result for " + method)
        } finally {
            pending.remove(id)
        }
    }

    override fun close() {
        // Cancelling the scope does not interrupt the blocking line read inside readEvents;
        // cancelling sseCall makes that read fail. CompletableDeferred keeps whichever completion
        // lands first, so a waiter sees either this IOException or the reader's exception.
        scope.cancel()
        sseCall.cancel()
        val closed = IOException("MCP SSE connection closed")
        for (waiter in pending.values) {
            waiter.completeExceptionally(closed)
        }
        pending.clear()
    }

    companion object {
        /** MCP protocol revision spoken by this client by default. */
        const val PROTOCOL_VERSION: String = "2024-11-05"
        /**
         * Media type attached to every POST body.
         */
        private val JSON_MEDIA: MediaType = "application/json".toMediaType()

        /**
         * runCatching turns every failure, including the require below, into a failed Result.
         * Steps: open the stream, start the reader, wait for the endpoint, run the handshake,
         * build the endpoint.
         */
        suspend fun connect(
            serverId: String,
            url: String,
            http: OkHttpClient = OkHttpClient(),
            headers: Map<String, String> = emptyMap(),
            timeoutSec: Int = 60,
            clientName: String = "Mika",
            clientVersion: String = "1",
            protocolVersion: String = PROTOCOL_VERSION,
        ): Result<LegacySseMcpEndpoint> = runCatching {
            val base = url.toHttpUrlOrNull()
                ?: throw McpClientException("invalid MCP server URL")
            // Checked after URL parsing, so an unparseable URL is reported first.
            require(timeoutSec in 1..600) { "timeoutSec must be 1..600" }
            // The same redirect-free client goes to postRaw, so a 3xx on the stream or on a POST
            // surfaces as a non-2xx status instead of being followed.
            val client = http.newBuilder().followRedirects(false).followSslRedirects(false).build()
            // Caller headers are added except Accept, which must stay text/event-stream for the
            // stream.
            val sseRequest = Request.Builder().url(base).header("Accept", "text/event-stream")
                .apply {
                    headers.forEach { (k, v) ->
                        if (!k.equals("Accept", ignoreCase = true)) header(k, v)
                    }
                }
                .get().build()
            val sseCall = client.newCall(sseRequest)
            val sseResponse = sseCall.awaitStream()
            if (sseResponse.code !in 200..299) {
                sseResponse.close()
                throw McpClientException("legacy MCP SSE returned HTTP " + sseResponse.code)
            }
            val body = sseResponse.body ?: throw McpClientException("legacy MCP SSE returned no body")
            // After success the endpoint owns this scope. readEvents is its only child, and the
            // liveness check in rpc relies on that.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
            val endpoint = CompletableDeferred<HttpUrl>()
            // The reader must already be running to deliver the endpoint event. It shares pending
            // with the handshake and later with rpc.
            val reader = scope.launch { readEvents(base, body, endpoint, pending) }
            try {
                // The wait is capped at 15 s: timeoutSec 60 waits 15_000 ms, timeoutSec 5 waits
                // 5_000 ms. If the stream fails first, await throws the reader's exception instead
                // of returning null.
                val postUrl = withTimeoutOrNull(
                    minOf(timeoutSec * 1_000L, 15_000L),
                ) { endpoint.await() }
                val messageUrl = postUrl
                    ?: throw McpClientException("legacy MCP SSE did not provide an endpoint")
                // One counter serves both handshake and later calls, so ids keep rising over the
                // connection's life, starting at 1.
                val ids = AtomicLong()
                // Handshake requests go through request and pending, with replies read by the
                // running reader; notifications go through notify and wait for no reply.
                val describe = mcpHandshake(
                    protocolVersion,
                    clientName,
                    clientVersion,
                    { method, params ->
                        request(ids, pending, timeoutSec, messageUrl, headers, client, method, params)
                    },
                    { method -> notify(messageUrl, headers, client, timeoutSec, method) },
                )
                // The post closure binds the message URL, caller headers and redirect-free client,
                // so rpc only supplies the payload.
                LegacySseMcpEndpoint(
                    serverId = serverId,
                    pending = pending,
                    ids = ids,
                    timeoutSec = timeoutSec,
                    sseCall = sseCall,
                    scope = scope,
                    tools = describe.tools,
                    resources = describe.resources,
                    prompts = describe.prompts,
                    post = { payload -> postRaw(messageUrl, headers, client, timeoutSec, payload) },
                    serverName = describe.serverName,
                    instructions = describe.instructions,
                )
            } catch (e: Throwable) {
                // Any failure, including the endpoint timeout, tears down reader, scope, call and
                // body before rethrowing into runCatching.
                reader.cancel()
                scope.cancel()
                sseCall.cancel()
                body.close()
                throw e
            }
        }

        private suspend fun postRaw(
            url: HttpUrl,
            headers: Map<String, String>,
            client: OkHttpClient,
            timeoutSec: Int,
            payload: String,
        ): Response {
            // Content-Type and Accept are fixed here, and caller headers with either name are
            // skipped.
            val request = Request.Builder().url(url)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .apply {
                    headers.forEach { (k, v) ->
                        if (!k.equals("Content-Type", ignoreCase = true) &&
                            !k.equals("Accept", ignoreCase = true)
                        ) {
                            header(k, v)
                        }
                    }
                }
                .post(payload.toRequestBody(JSON_MEDIA)).build()
            // Returns the open Response; the caller must close it, as request and rpc do with use
            // and notify does with close. The derived client adds a whole-call timeout of
            // timeoutSec.
            return client.newBuilder()
                .callTimeout(timeoutSec.toLong(), TimeUnit.SECONDS).build()
                .newCall(request).await(timeoutSec)
        }

        /**
         * Same flow as rpc but without the liveness check. The handshake uses it before any
         * endpoint object exists.
         */
        private suspend fun request(
            ids: AtomicLong,
            pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
            timeoutSec: Int,
            url: HttpUrl,
            headers: Map<String, String>,
            client: OkHttpClient,
            method: String,
            params: JsonObject,
        ): JsonObject {
            val id = ids.incrementAndGet()
            val waiter = CompletableDeferred<JsonObject>()
            pending[id] = waiter
            return try {
                postRaw(url, headers, client, timeoutSec, buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", id)
                    put("method", method)
                    put("params", buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
                }.toString()).use { response ->
                    if (response.code !in 200..299) {
                        throw McpClientException("MCP server returned HTTP " + response.code + " for " + method)
                    }
                }
                val response = withTimeoutOrNull(timeoutSec * 1_000L) {
                    waiter.await()
                } ?: throw McpClientException("MCP server did not answer " + method + " in time")
                val error = response["error"]
                if (error != null) {
                    throw McpClientException("MCP server rejected " + method + ": " + mcpErrorMessage(error))
                }
                response["result"] as? JsonObject
                    ?: throw McpClientException("MCP server returned no result for " + method)
            } finally {
                pending.remove(id)
            }
        }

        private suspend fun notify(
            url: HttpUrl,
            headers: Map<String, String>,
            client: OkHttpClient,
            timeoutSec: Int,
            method: String,
        ) {
            // A notification carries no id, so no waiter is registered and the response is closed
            // unread.
            postRaw(url, headers, client, timeoutSec, buildJsonObject {
                put("jsonrpc", "2.0")
                put("method", method)
                put("params", buildJsonObject {})
            }.toString()).close()
        }

        /**
         * Parses the event stream line by line: fields accumulate until a blank line dispatches
         * the block. The loop only ends by exception, since end of stream throws, so the catch
         * always runs. It fails the endpoint and every waiter, and the finally closes the body.
         */
        private suspend fun readEvents(
            base: HttpUrl,
            body: ResponseBody,
            endpoint: CompletableDeferred<HttpUrl>,
            pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
        ) {
            val json = Json { ignoreUnknownKeys = true }
            val source = body.source()
            var event = ""
            val data = StringBuilder()
            try {
                while (true) {
                    val line = source.readUtf8Line() ?: throw IOException("MCP SSE stream ended")
                    // Lines matching none of these prefixes, such as id: or retry:, are ignored.
                    when {
                        line.isEmpty() -> {
                            // A block without an event field is a message, e.g. a lone "data:
                            // {...}" block.
                            val name = event.ifEmpty { "message" }
                            val payload = data.toString()
                            event = ""
                            data.setLength(0)
                            // Blocks without data are dropped, e.g. "event: ping" followed by a
                            // blank line.
                            if (payload.isNotEmpty()) dispatch(name, payload, base, pending, endpoint, json)
                        }
                        line.startsWith(":") -> Unit // comment / keepalive
                        // If a block has several event lines, the last one wins.
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> {
                            // Multiple data lines join with newlines: "data: a" then "data: b"
                            // gives "a\nb". trimStart strips all leading whitespace.
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.removePrefix("data:").trimStart())
                        }
                    }
                }
            } catch (e: Throwable) {
                endpoint.completeExceptionally(e)
                for (waiter in pending.values) {
                    waiter.completeExceptionally(e)
                }
                pending.clear()
                // Only cancellation is rethrown; any other error ends the reader normally once the
                // waiters have been failed.
                if (e is CancellationException) throw e
            } finally {
                body.close()
            }
        }

        private fun dispatch(
            eventName: String,
            data: String,
            base: HttpUrl,
            pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
            endpoint: CompletableDeferred<HttpUrl>,
            json: Json,
        ) {
            // Event names other than endpoint and message are ignored.
            when (eventName) {
                "endpoint" -> {
                    val url = resolveEndpoint(base, data) ?: return
                    // complete has no effect after the first time, so a later endpoint event
                    // cannot change the URL already in use.
                    endpoint.complete(url)
                }
                "message" -> {
                    // Data that does not parse, or is not an object, is dropped silently; its
                    // waiter then runs out its timeout.
                    val message = runCatching { json.parseToJsonElement(data) as? JsonObject }
                        .getOrNull() ?: return
                    // contentOrNull accepts both 7 and "7" as id 7. A missing id, null id or
                    // non-numeric id is ignored, and so is a server request, which carries a method.
                    if ("method" in message) return
                    val id = (message["id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                        ?: return // server-initiated requests are not serviced by this client
                    // Removing before completing means a duplicate reply with the same id finds
                    // nothing.
                    pending.remove(id)?.complete(message)
                }
            }
        }

        private fun resolveEndpoint(base: HttpUrl, payload: String): HttpUrl? {
            val url = base.resolve(payload.trim()) ?: return null
            if (url.scheme != "http" && url.scheme != "https") return null
            // Never downgrade an https SSE connection, redirect POST JSON-RPC off-host, or
            // smuggle credentials through the endpoint target.
            if (base.isHttps && !url.isHttps) return null
            // Any non-empty username or password in the resolved URL rejects it.
            val authority = url.username.isNotEmpty() || url.password.isNotEmpty()
            if (authority || url.host != base.host) return null
            return url
        }
    }
}
