package com.pelberio.mika.core.remote

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

/** One HTTP request as the remote endpoints see it; header names are lower-case. */
class HttpRequest(
    val method: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    /** The peer's address; null when the request came another way (the relay). */
    val remote: InetAddress? = null,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}

class HttpResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
    companion object {
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
            HttpResponse(status, headers + ("Content-Type" to "application/json"), body.toByteArray())
    }
}

/**
 * A small HTTP/1.1 server: one request per connection, answered by [handler]. Connections whose
 * local and remote addresses [allowPeer] refuses are closed unanswered.
 */
class MiniHttpServer(
    private val bind: InetSocketAddress,
    private val handler: (HttpRequest) -> HttpResponse,
    private val allowPeer: (InetAddress, InetAddress) -> Boolean,
    private val onError: (Throwable) -> Unit,
) {
    @Volatile
    private var socket: ServerSocket? = null

    /** The bound port, or -1 when not running. */
    val port: Int get() = socket?.localPort ?: -1

    fun start() {
        val s = ServerSocket().apply { reuseAddress = true; bind(this@MiniHttpServer.bind) }
        socket = s
        thread(isDaemon = true, name = "mika-http") {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: SocketException) { break }
                thread(isDaemon = true, name = "mika-http-conn") { c.use(::serve) }
            }
        }
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private fun serve(c: Socket) {
        if (!allowPeer(c.localAddress, c.inetAddress)) return
        val response = try {
            c.soTimeout = 60_000
            val req = read(BufferedInputStream(c.getInputStream()), c.inetAddress)
                ?: return
            handler(req)
        } catch (e: Exception) {
            onError(e)
            HttpResponse.json(400, """{"error":{"code":"bad_request","message":"Malformed request"}}""")
        }
        val head = buildString {
            append("HTTP/1.1 ${response.status} ${REASONS[response.status] ?: "Status"}\r\n")
            response.headers.forEach { (k, v) -> append("$k: $v\r\n") }
            append("Content-Length: ${response.body.size}\r\nConnection: close\r\n\r\n")
        }
        c.getOutputStream().apply { write(head.toByteArray()); write(response.body); flush() }
    }

    private fun read(input: InputStream, remote: InetAddress): HttpRequest? {
        val line = readLine(input) ?: return null
        val (method, target) = line.split(' ').takeIf { it.size == 3 } ?: error("bad request line")
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val length = headers["content-length"]?.toInt() ?: 0
        require(length in 0..MAX_BODY) { "body too large" }
        val body = input.readNBytes(length)
        return HttpRequest(method, target.substringBefore('?'), target.substringAfter('?', ""), headers, body, remote)
    }

    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.UTF_8.name())
            if (b == '\n'.code) return out.toString(Charsets.UTF_8.name()).trimEnd('\r')
            out.write(b)
            require(out.size() <= 8192) { "line too long" }
        }
    }

    private companion object {
        const val MAX_BODY = 1024 * 1024
        val REASONS = mapOf(
            200 to "OK", 201 to "Created", 202 to "Accepted", 204 to "No Content", 400 to "Bad Request",
            401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 405 to "Method Not Allowed",
            406 to "Not Acceptable", 409 to "Conflict", 410 to "Gone", 415 to "Unsupported Media Type",
            503 to "Service Unavailable",
        )
    }
}
