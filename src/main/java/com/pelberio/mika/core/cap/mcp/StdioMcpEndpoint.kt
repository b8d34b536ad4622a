package com.pelberio.mika.core.cap.mcp

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
import kotlinx.serialization.json.putJsonObject

/**
 * A live connection to a local MCP server launched as a child process (`stdio` transport) through [McpStdioLauncher], speaking
 * newline-delimited JSON-RPC 2.0 over its stdin/stdout. After the handshake it serves the [McpEndpoint] surface.
 *
 * Each message is one JSON object on its own line; the child's stderr is drained but ignored. Responses are correlated to requests
 * by id; messages without a matching id are dropped.
 */
class StdioMcpEndpoint private constructor(
    override val serverId: String,
    private val process: McpStdioProcess,
    private val pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
    private val ids: AtomicLong,
    private val scope: CoroutineScope,
    private val tools: List<McpToolDescriptor>,
    private val resources: List<McpResourceDescriptor>,
    private val prompts: List<McpPromptDescriptor>,
    private val timeoutSec: Int,
    val serverName: String?,
    val instructions: String?,
) : McpEndpoint, Closeable {

    override fun tools(): List<McpToolDescriptor> = tools

    override fun resources(): List<McpResourceDescriptor> = resources

    override fun prompts(): List<McpPromptDescriptor> = prompts

    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        // Names not announced at the handshake are rejected locally, without a round trip.
        if (tools.none { it.name == name }) {
            return McpResult("unknown MCP tool: $name", isError = true)
        }
        return try {
            val result = rpc(
                "tools/call",
                buildJsonObject {
                    put("name", name)
                    put("arguments", arguments)
                },
            )
            // A result that arrives but cannot be interpreted is reported separately from
            // transport and protocol failures.
            try {
                result.mcpToolResult()
            } catch (e: Throwable) {
                McpResult("MCP server returned an unreadable result: ${e.message ?: e.javaClass.simpleName}", isError = true)
            }
        } catch (e: McpClientException) {
            McpResult(e.message.orEmpty(), isError = true)
        } catch (e: IOException) {
            McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
        }
    }

    override suspend fun readResource(uri: String): McpResult = try {
        rpc("resources/read", buildJsonObject { put("uri", uri) }).mcpResourceResult()
    } catch (e: McpClientException) {
        McpResult(e.message.orEmpty(), isError = true)
    } catch (e: IOException) {
        McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
    }

    override suspend fun getPrompt(name: String, arguments: JsonObject): McpResult = try {
        rpc(
            "prompts/get",
            buildJsonObject {
                put("name", name)
                put("arguments", arguments)
            },
        ).mcpPromptResult()
    } catch (e: McpClientException) {
        McpResult(e.message.orEmpty(), isError = true)
    } catch (e: IOException) {
        McpResult("MCP server request failed: ${e.message ?: e.javaClass.simpleName}", isError = true)
    }

    /** Writes one JSON-RPC request and awaits its correlated response's `result` (or the error message). Shared by every operation. */
    private suspend fun rpc(method: String, params: JsonObject): JsonObject {
        val id = ids.incrementAndGet()
        val deferred = CompletableDeferred<JsonObject>()
        // The waiter is registered before the request is written, so a response that arrives
        // immediately still finds it.
        pending[id] = deferred
        try {
            write(
                buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", id)
                    put("method", method)
                    put("params", params)
                }.toString(),
            )
            // The timeout is in milliseconds, so the default 60 waits 60_000 ms. The Long literal
            // keeps the product out of Int arithmetic. A timeout yields null, which becomes an
            // McpClientException rather than a cancellation.
            val response = withTimeoutOrNull(timeoutSec * 1_000L) { deferred.await() }
                ?: throw McpClientException("MCP server did not answer $method in time")
            response["error"]?.let {
                throw McpClientException("MCP server rejected $method: ${it.mcpErrorMessage()}")
            }
            // A result that is not a JSON object counts as missing.
            return response["result"] as? JsonObject
                ?: throw McpClientException("MCP server returned no result for $method")
        } finally {
            // Whatever the outcome, the id leaves the map. A response that arrives after a timeout
            // then finds no waiter and is dropped by the reader.
            pending.remove(id)
        }
    }

    /** Writes one message line. Writes are serialized — two agent calls must not interleave bytes into the child's stdin. */
    private fun write(line: String) {
        try {
            // This locks the same stdin object as writeTo, so handshake writes and session writes
            // share one lock.
            synchronized(process.stdin) {
                process.stdin.write((line + "\n").toByteArray())
                process.stdin.flush()
            }
        } catch (e: IOException) {
            throw McpClientException("MCP stdio process is not accepting input: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Stops the reader loops and the child, and fails every request still waiting for an answer. */
    override fun close() {
        // Order matters: the loops and child stop first, then the remaining waiters fail with an
        // IOException. That IOException lets call, readResource and getPrompt report it as a
        // failed request.
        scope.cancel()
        runCatching { process.close() }
        val closed = IOException("MCP stdio connection closed")
        pending.values.forEach { it.completeExceptionally(closed) }
        pending.clear()
    }

    companion object {
        /** The protocol revision announced in the handshake by default. */
        const val PROTOCOL_VERSION: String = "2025-03-26"

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Launches [command] on stdio, performs the MCP handshake, and returns a live [StdioMcpEndpoint]. Launch and handshake failures
         * are returned as a failed [Result]; cancellation is rethrown.
         *
         * @param timeoutSec per request, 1..3600 seconds.
         */
        suspend fun connect(
            serverId: String,
            command: List<String>,
            launcher: McpStdioLauncher,
            workspace: String,
            timeoutSec: Int = 60,
            clientName: String = "Mika",
            clientVersion: String = "1",
            protocolVersion: String = PROTOCOL_VERSION,
        ): Result<StdioMcpEndpoint> {
            // Argument checks run outside the try, so bad arguments throw IllegalArgumentException
            // rather than returning a failed Result.
            require(command.isNotEmpty()) { "stdio command is empty" }
            require(timeoutSec in 1..3600) { "timeoutSec must be 1..3600" }
            return try {
                Result.success(
                    connectUnsafe(
                        serverId,
                        command,
                        launcher,
                        workspace,
                        timeoutSec,
                        clientName,
                        clientVersion,
                        protocolVersion,
                    ),
                )
            } catch (e: CancellationException) {
                // Cancellation propagates to the caller instead of being folded into a failed
                // Result.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

        private suspend fun connectUnsafe(
            serverId: String,
            command: List<String>,
            launcher: McpStdioLauncher,
            workspace: String,
            timeoutSec: Int,
            clientName: String,
            clientVersion: String,
            protocolVersion: String,
        ): StdioMcpEndpoint {
            val process = launcher.launch(workspace, command)
            // SupervisorJob keeps a failure in one loop from cancelling the other. Dispatchers.IO
            // is used because both loops block on reads.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
            // The reader owns stdout for the endpoint's whole life: response delivery and disconnect detection in one place.
            scope.launch { readMessages(process.stdout, pending) }
            // stderr is drained only to keep a chatty child from blocking on a full pipe; its content is not part of the MCP surface.
            scope.launch { drainQuietly(process.stderr) }
            // The handshake and the live session share this counter and the pending map, so ids
            // never repeat within one connection. The first id is 1.
            val ids = AtomicLong(0)

            val info = try {
                mcpHandshake(
                    requestedProtocol = protocolVersion,
                    clientName = clientName,
                    clientVersion = clientVersion,
                    request = { method, params -> sendRequest(ids, pending, timeoutSec, process, method, params) },
                    notify = { method -> sendNotification(process, method) },
                )
            } catch (e: Throwable) {
                // On any handshake failure, including cancellation, the loops are stopped and the
                // child is closed before rethrowing, so a failed connect leaves nothing running.
                scope.cancel()
                runCatching { process.close() }
                throw e
            }
            return StdioMcpEndpoint(
                serverId = serverId,
                process = process,
                pending = pending,
                ids = ids,
                scope = scope,
                tools = info.tools,
                resources = info.resources,
                prompts = info.prompts,
                timeoutSec = timeoutSec,
                serverName = info.serverName,
                instructions = info.instructions,
            )
        }

        /**
         * Writes one message line under the same serialization rule the endpoint's own [write] follows: the handshake and the live session
         * must not interleave bytes into the child's stdin.
         */
        private suspend fun writeTo(process: McpStdioProcess, line: String) {
            try {
                synchronized(process.stdin) {
                    process.stdin.write((line + "\n").toByteArray())
                    process.stdin.flush()
                }
            } catch (e: IOException) {
                throw McpClientException("MCP stdio process is not accepting input: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        /** Handshake-time request: write one JSON-RPC request, await its correlated response's `result`. */
        private suspend fun sendRequest(
            ids: AtomicLong,
            pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
            timeoutSec: Int,
            process: McpStdioProcess,
            method: String,
            params: JsonObject,
        ): JsonObject {
            val id = ids.incrementAndGet()
            val deferred = CompletableDeferred<JsonObject>()
            pending[id] = deferred
            try {
                writeTo(
                    process,
                    buildJsonObject {
                        put("jsonrpc", "2.0")
                        put("id", id)
                        put("method", method)
                        put("params", params)
                    }.toString(),
                )
                val response = withTimeoutOrNull(timeoutSec * 1_000L) { deferred.await() }
                    ?: throw McpClientException("MCP server did not answer $method in time")
                response["error"]?.let {
                    throw McpClientException("MCP server rejected $method: ${it.mcpErrorMessage()}")
                }
                return response["result"] as? JsonObject
                    ?: throw McpClientException("MCP server returned no result for $method")
            } finally {
                pending.remove(id)
            }
        }

        /** Handshake-time notification: one fire-and-forget line with an empty `params` object. */
        private suspend fun sendNotification(process: McpStdioProcess, method: String) {
            writeTo(
                process,
                buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("method", method)
                    // Notifications carry no id, so no waiter is registered and nothing is
                    // awaited.
                    putJsonObject("params") {}
                }.toString(),
            )
        }

        /**
         * Routes every stdout line to its pending request by id. A stdout that ends (the child exited, crashed, or closed its pipe) fails the
         * remaining waiters with the failure that ended the loop. Unparseable lines and messages without a matching id are dropped.
         */
        private suspend fun readMessages(
            input: InputStream,
            pending: ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>,
        ) {
            try {
                val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                while (true) {
                    val line = readLine(reader)
                        ?: throw McpClientException("MCP stdio server closed its output")
                    if (line.isBlank()) continue
                    // Unparseable lines and JSON that is not an object, such as an array, are
                    // skipped.
                    val message = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: continue
                    // Messages with no numeric id, such as server notifications, are skipped here.
                    // Server-initiated requests carry a method and are never responses, so they are skipped too.
                    if ("method" in message) continue
                    val id = (message["id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: continue
                    // Remove-then-complete means a second response with the same id finds nothing
                    // and is ignored. An id sent as the string "7" also matches request 7.
                    pending.remove(id)?.complete(message)
                }
            } catch (e: Throwable) {
                // Any failure that ends the loop fails every waiter with that same exception. This
                // includes the end-of-output exception above and an over-long line.
                pending.values.forEach { it.completeExceptionally(e) }
                pending.clear()
            }
        }

        /** Reads the child's stderr to EOF so it never blocks on a full pipe; the content is deliberately not part of the protocol. */
        private suspend fun drainQuietly(input: InputStream) {
            runCatching {
                val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                while (readLine(reader) != null) Unit
            }
        }

        /**
         * Reads one line terminated by `\n`, dropping every `\r`. Returns null at end of stream when nothing was read; a line longer than
         * [MAX_LINE_CHARS] fails with an [IOException].
         */
        @Throws(IOException::class)
        private fun readLine(reader: Reader): String? {
            val line = StringBuilder()
            var sawAny = false
            while (true) {
                val c = reader.read()
                if (c < 0) {
                    // Text before end of stream is still returned as a final line. A stream that
                    // ends right after a newline returns null.
                    return if (sawAny) line.toString() else null
                }
                if (c == '\n'.code) {
                    return line.toString()
                }
                if (c != '\r'.code) {
                    // The cap counts kept characters only, excluding dropped carriage returns: at
                    // most 4,194,304 per line.
                    if (line.length >= MAX_LINE_CHARS) {
                        throw IOException("MCP stdio line too long")
                    }
                    line.append(c.toChar())
                }
                // A lone carriage return still counts as read, so "\r" followed by end of stream
                // returns an empty line, which the caller skips as blank.
                sawAny = true
            }
        }

        /** A defense against a child that emits an unbounded line before a newline; longer lines fail the read. */
        private const val MAX_LINE_CHARS = 4 * 1024 * 1024
    }
}
