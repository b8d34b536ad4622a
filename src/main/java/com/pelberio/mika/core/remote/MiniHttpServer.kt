package com.pelberio.mika.core.remote

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small HTTP/1.1 server: one thread accepts, each connection is served on a pool thread, one
 * request per connection (answered with `Connection: close`). Connections whose addresses
 * [allowPeer] refuses are closed unanswered.
 */
class MiniHttpServer(
    private val bind: InetSocketAddress,
    private val handler: (HttpRequest) -> HttpResponse,
    private val allowPeer: (local: InetAddress, remote: InetAddress) -> Boolean,
    private val onError: (Throwable) -> Unit,
) {
    @Volatile private var socket: ServerSocket? = null
    private var pool: ExecutorService? = null

    /** The bound port, or -1 before [start] and after [stop]. */
    val port: Int get() = socket?.localPort ?: -1

    @Synchronized
    fun start() {
        check(socket == null) { "already started" }
        val s = ServerSocket()
        try {
            s.reuseAddress = true
            s.bind(bind)
        } catch (e: IOException) {
            s.close()
            throw e
        }
        val workers = Executors.newCachedThreadPool { r -> Thread(r, "mika-http").apply { isDaemon = true } }
        socket = s
        pool = workers
        Thread({ accept(s, workers) }, "mika-http-accept").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        socket?.close()
        socket = null
        pool?.shutdownNow()
        pool = null
    }

    private fun accept(s: ServerSocket, workers: ExecutorService) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: IOException) {
                if (!s.isClosed) onError(e)
                return
            }
            if (!allowPeer(c.localAddress, c.inetAddress)) { c.close(); continue }
            runCatching { workers.execute { serve(c) } }.onFailure { c.close() }
        }
    }

    private fun serve(c: Socket) = c.use {
        try {
            c.soTimeout = READ_TIMEOUT_MS
            val input = BufferedInputStream(c.getInputStream())
            val response = read(input, c.inetAddress)?.let { req ->
                runCatching { handler(req) }.getOrElse { e ->
                    onError(e)
                    HttpResponse.json(500, """{"error":{"code":"internal","message":"Internal error"}}""")
                }
            } ?: HttpResponse.json(400, """{"error":{"code":"bad_request","message":"Malformed request"}}""")
            write(c, response)
        } catch (e: SocketException) {
            // The peer went away or the server stopped; nothing to answer.
        } catch (e: IOException) {
            onError(e)
        }
    }

    /** Reads one request; null when it is malformed. */
    private fun read(input: InputStream, peer: InetAddress): HttpRequest? {
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: return null
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon <= 0 || headers.size >= MAX_HEADERS) return null
            headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }
        if (headers["transfer-encoding"] != null) return null
        val length = headers["content-length"]?.let { it.toIntOrNull() ?: return null } ?: 0
        if (length < 0 || length > MAX_BODY) return null
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n == -1) return null
            read += n
        }
        val target = parts[1]
        return HttpRequest(
            method = parts[0],
            path = target.substringBefore('?'),
            query = if ('?' in target) target.substringAfter('?') else "",
            headers = headers,
            body = body,
            peer = peer,
        )
    }

    /** A CRLF-terminated line of at most [MAX_LINE] bytes; null at end of stream or past the limit. */
    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return null
            if (b == '\n'.code) return out.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
            if (out.size() >= MAX_LINE) return null
            out.write(b)
        }
    }

    private fun write(c: Socket, r: HttpResponse) {
        val head = StringBuilder("HTTP/1.1 ${r.status} ${reason(r.status)}\r\n")
        r.contentType?.let { head.append("Content-Type: ").append(it).append("\r\n") }
        r.headers.forEach { (k, v) -> head.append(k).append(": ").append(v).append("\r\n") }
        head.append("Content-Length: ${r.body.size}\r\nConnection: close\r\n\r\n")
        val out = c.getOutputStream()
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(r.body)
        out.flush()
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 201 -> "Created"; 202 -> "Accepted"; 204 -> "No Content"
        400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 406 -> "Not Acceptable"; 409 -> "Conflict"; 410 -> "Gone"
        415 -> "Unsupported Media Type"; 500 -> "Internal Server Error"; 503 -> "Service Unavailable"
        else -> "Status"
    }

    private companion object {
        const val READ_TIMEOUT_MS = 30_000
        const val MAX_LINE = 8_192
        const val MAX_HEADERS = 100
        const val MAX_BODY = 1 shl 20
    }
}
