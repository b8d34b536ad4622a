package com.pelberio.mika.core.cap.web.cdp

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * One DevTools protocol connection: a WebSocket (RFC 6455, client side) over a [CdpStream].
 * Commands are matched to their answers by id; events go to whoever waits for them.
 */
class CdpSession private constructor(private val stream: CdpStream) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ids = AtomicInteger(0)
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val events = MutableSharedFlow<CdpEvent>(extraBufferCapacity = 1024)
    private val _closed = MutableStateFlow(false)
    private val random = SecureRandom()

    val closed: StateFlow<Boolean> = _closed

    /** Every event the browser sends over this session. */
    val allEvents: SharedFlow<CdpEvent> get() = events

    /** Buffer pixels per CSS pixel of the input coordinates, as the tab's emulation set it. */
    @Volatile var inputScale: Double = 1.0

    /** Where the last mouse event left the pointer, in CSS pixels; null before any. */
    @Volatile var pointer: Pair<Double, Double>? = null

    /** Sends [method] and returns its `result`; throws [CdpException] on a protocol error. */
    suspend fun send(
        method: String,
        params: JsonObject = JsonObject(emptyMap()),
        sessionId: String? = null,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): JsonObject {
        if (_closed.value) throw CdpConnectionClosedException(method)
        val id = ids.incrementAndGet()
        val reply = CompletableDeferred<JsonObject>()
        pending[id] = reply
        try {
            val message = buildJsonObject {
                put("id", id)
                put("method", method)
                put("params", params)
                if (sessionId != null) put("sessionId", sessionId)
            }
            try {
                withContext(Dispatchers.IO) { write(OP_TEXT, message.toString().toByteArray()) }
            } catch (e: IOException) {
                shut()
                throw CdpConnectionClosedException(method)
            }
            val answer = withTimeoutOrNull(timeoutMs) { reply.await() } ?: throw CdpTimeoutException(method, timeoutMs)
            (answer["error"] as? JsonObject)?.let { error ->
                throw CdpException(
                    (error["code"] as? JsonPrimitive)?.intOrNull ?: 0,
                    (error["message"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    method,
                )
            }
            return answer["result"] as? JsonObject ?: JsonObject(emptyMap())
        } finally {
            pending.remove(id)
        }
    }

    /** The next event named [method]; start waiting before sending what causes it. */
    suspend fun nextEvent(method: String): CdpEvent = events.first { it.method == method }

    suspend fun close() {
        withContext(Dispatchers.IO) {
            runCatching { write(OP_CLOSE, ByteArray(0)) }
            shut()
        }
    }

    private fun shut() {
        if (!_closed.compareAndSet(false, true)) return
        runCatching { stream.close() }
        pending.values.forEach { it.completeExceptionally(CdpConnectionClosedException("connection")) }
        scope.cancel()
    }

    private fun readLoop() = scope.launch {
        try {
            while (true) {
                val text = readMessage() ?: break
                val message = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: continue
                val id = (message["id"] as? JsonPrimitive)?.intOrNull
                if (id != null) {
                    pending[id]?.complete(message)
                } else {
                    val method = (message["method"] as? JsonPrimitive)?.contentOrNull ?: continue
                    events.tryEmit(
                        CdpEvent(method, message["params"] as? JsonObject, (message["sessionId"] as? JsonPrimitive)?.contentOrNull),
                    )
                }
            }
        } catch (_: IOException) {
        } finally {
            shut()
        }
    }

    /** One whole message (fragments joined), answering pings; null once the server closes. */
    private fun readMessage(): String? {
        val buffer = java.io.ByteArrayOutputStream()
        while (true) {
            val b0 = stream.input.read()
            if (b0 < 0) return null
            val b1 = readByte()
            var length = (b1 and 0x7f).toLong()
            if (length == 126L) length = readNumber(2)
            else if (length == 127L) length = readNumber(8)
            val mask = if (b1 and 0x80 != 0) readBytes(4) else null
            val payload = readBytes(length.toInt())
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0f) {
                OP_CLOSE -> return null
                OP_PING -> write(OP_PONG, payload)
                OP_PONG -> {}
                else -> {
                    buffer.write(payload)
                    if (b0 and 0x80 != 0) return buffer.toString(Charsets.UTF_8.name())
                }
            }
        }
    }

    private fun readByte(): Int = stream.input.read().also { if (it < 0) throw EOFException() }

    private fun readNumber(bytes: Int): Long {
        var n = 0L
        repeat(bytes) { n = (n shl 8) or readByte().toLong() }
        return n
    }

    private fun readBytes(n: Int): ByteArray = readFully(stream.input, n)

    /** A client frame: always final and masked. */
    private fun write(opcode: Int, payload: ByteArray) {
        val mask = ByteArray(4).also(random::nextBytes)
        val header = java.io.ByteArrayOutputStream()
        header.write(0x80 or opcode)
        when {
            payload.size < 126 -> header.write(0x80 or payload.size)
            payload.size < 65536 -> {
                header.write(0x80 or 126)
                header.write(payload.size shr 8)
                header.write(payload.size and 0xff)
            }
            else -> {
                header.write(0x80 or 127)
                for (shift in 56 downTo 0 step 8) header.write(((payload.size.toLong() shr shift) and 0xff).toInt())
            }
        }
        header.write(mask)
        val masked = ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
        synchronized(stream) {
            stream.output.write(header.toByteArray() + masked)
            stream.output.flush()
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 10_000L
        private const val OP_TEXT = 0x1
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xA
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /** Opens [socketName] through [transport] and upgrades [path] to a WebSocket. */
        suspend fun connect(transport: CdpTransport, socketName: String, path: String, connectTimeoutMs: Long): CdpSession {
            val stream = openWithin(transport, socketName, connectTimeoutMs) { stream ->
                val key = Base64.getEncoder().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))
                stream.output.write(
                    ("GET $path HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray(),
                )
                stream.output.flush()
                val head = readHead(stream.input)
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()),
                )
                if (!head.first().contains(" 101") ||
                    head.none { it.startsWith("sec-websocket-accept:", true) && it.substringAfter(':').trim() == accept }
                ) {
                    throw IOException("no WebSocket upgrade: ${head.first()}")
                }
            }
            return CdpSession(stream).also { it.readLoop() }
        }

        /**
         * Opens a stream and runs the blocking [exchange] on it, closing the stream (which ends a
         * blocked read) when [timeoutMs] passes first.
         */
        internal suspend fun openWithin(
            transport: CdpTransport,
            socketName: String,
            timeoutMs: Long,
            exchange: (CdpStream) -> Unit,
        ): CdpStream = withContext(Dispatchers.IO) {
            val stream = transport.open(socketName)
            val watchdog = launch {
                delay(timeoutMs)
                stream.close()
            }
            try {
                exchange(stream)
                stream
            } catch (e: IOException) {
                stream.close()
                if (!watchdog.isActive) throw CdpTimeoutException("connect", timeoutMs)
                throw e
            } finally {
                watchdog.cancel()
            }
        }

        /** The status line and header lines of an HTTP response, up to the blank line. */
        internal fun readHead(input: InputStream): List<String> {
            val lines = mutableListOf<String>()
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) throw EOFException("the answer ended in its headers")
                if (c == '\n'.code) {
                    val s = line.toString().trimEnd('\r')
                    if (s.isEmpty()) return lines
                    lines += s
                    line.clear()
                } else {
                    line.append(c.toChar())
                }
            }
        }

        internal fun readFully(input: InputStream, n: Int): ByteArray {
            val out = ByteArray(n)
            var read = 0
            while (read < n) {
                val r = input.read(out, read, n - read)
                if (r < 0) throw EOFException()
                read += r
            }
            return out
        }
    }
}

/** Evaluates [expression] in the page and returns its RemoteObject (`value` holds a plain result). */
suspend fun CdpSession.evaluate(expression: String, timeoutMs: Long = CdpSession.DEFAULT_TIMEOUT_MS): JsonObject {
    val r = send(
        "Runtime.evaluate",
        buildJsonObject {
            put("expression", expression)
            put("returnByValue", true)
            put("awaitPromise", true)
        },
        timeoutMs = timeoutMs,
    )
    (r["exceptionDetails"] as? JsonObject)?.let { throw CdpEvaluationException(it) }
    return r["result"] as? JsonObject ?: JsonObject(emptyMap())
}
