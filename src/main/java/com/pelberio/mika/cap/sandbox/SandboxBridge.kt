package com.pelberio.mika.cap.sandbox

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The way back from a guest command into the app, for the `mika` client: one JSON request
 * per line (`token`, `op`, its fields) and one JSON reply, over a loopback socket that lives
 * as long as the command. Ops: `progress`, `share`, `status`, and `phone` when a handler is given.
 */
internal class SandboxBridge(
    private val onProgress: (String) -> Unit,
    private val share: suspend (String, String) -> String,
    private val status: () -> JsonObject,
    private val phone: (suspend (String, JsonObject) -> JsonObject)?,
) {
    /** An open bridge: [name] is its `host:port`, [token] what each request must carry. */
    inner class Session internal constructor(private val server: ServerSocket, val token: String) : Closeable {
        val name = "127.0.0.1:${server.localPort}"

        override fun close() = server.close()
    }

    fun open(): Session {
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        thread(isDaemon = true, name = "mika-bridge") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "mika-bridge-call") { socket.use { serve(it, token) } }
            }
        }
        return Session(server, token)
    }

    private fun serve(socket: Socket, token: String) {
        val line = socket.getInputStream().bufferedReader().readLine() ?: return
        val reply = runCatching {
            val req = Json.parseToJsonElement(line).jsonObject
            fun field(k: String) = (req[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (field("token") != token) return@runCatching error("unauthorized")
            runBlocking {
                when (field("op")) {
                    "progress" -> ok { onProgress(field("text")) }
                    "share" -> ok { put("savedAs", share(field("path"), field("name"))) }
                    "status" -> status()
                    "phone" -> phone?.invoke(field("name"), req["args"]?.jsonObject ?: JsonObject(emptyMap()))
                        ?: error("phone_unavailable")
                    else -> error("unknown_op")
                }
            }
        }.getOrElse { e -> error((e as? com.pelberio.mika.core.workspace.SandboxError)?.code ?: e.message ?: "failed") }
        socket.getOutputStream().apply { write((reply.toString() + "\n").toByteArray()); flush() }
    }

    private inline fun ok(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("ok", true); block() }

    private fun error(code: String) = buildJsonObject { put("ok", false); put("error", code) }
}
