package com.pelberio.mika.core.cap.web.cdp

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A DevTools server on the loopback interface answering each command with [answer] (method, params). */
class FakeDevtools(private val answer: (String, JsonObject) -> JsonObject) : CdpTransport {
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    val sent = java.util.Collections.synchronizedList(mutableListOf<JsonObject>())

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    override fun open(socketName: String): CdpStream {
        val s = Socket(server.inetAddress, server.localPort)
        return CdpStream(s.getInputStream(), s.getOutputStream()) { s.close() }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val key = CdpSession.readHead(input).first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(':').trim()
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        while (true) {
            val message = Json.parseToJsonElement(readFrame(input) ?: return) as JsonObject
            sent += message
            val method = (message["method"] as JsonPrimitive).content
            val reply = buildJsonObject {
                put("id", message["id"]!!)
                put("result", answer(method, message["params"] as JsonObject))
            }
            writeFrame(out, reply.toString().toByteArray())
        }
    }

    private fun readFrame(input: InputStream): String? {
        val b0 = input.read()
        if (b0 < 0 || b0 and 0x0f == 0x8) return null
        var len = (input.read() and 0x7f).toLong()
        if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
        else if (len == 127L) len = (0 until 8).fold(0L) { n, _ -> (n shl 8) or input.read().toLong() }
        val mask = CdpSession.readFully(input, 4)
        val data = CdpSession.readFully(input, len.toInt())
        return String(ByteArray(data.size) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() })
    }

    private fun writeFrame(out: OutputStream, payload: ByteArray) {
        val head = when {
            payload.size < 126 -> byteArrayOf(0x81.toByte(), payload.size.toByte())
            payload.size < 65536 -> byteArrayOf(0x81.toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte())
            else -> byteArrayOf(0x81.toByte(), 127) + ByteArray(8) { (payload.size.toLong() shr (56 - 8 * it)).toByte() }
        }
        out.write(head + payload)
        out.flush()
    }
}
