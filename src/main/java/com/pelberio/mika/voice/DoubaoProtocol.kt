/*
 * Encodes and decodes the binary frames of a streaming speech-recognition websocket protocol.
 * initial builds a gzip-compressed JSON request describing 16 kHz mono 16-bit PCM audio. audio
 * wraps each chunk of little-endian samples and flags the last one. Both go through packet, which
 * adds a 4-byte header and a big-endian length. response checks an incoming frame, throws
 * ServiceError for error frames or failure codes, unzips the body within a 1 MiB limit, and
 * returns the recognized text and whether it is final.
 */
package com.pelberio.mika.voice

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object DoubaoProtocol {
    const val DURATION = "volc.seedasr.sauc.duration"
    const val CONCURRENT = "volc.seedasr.sauc.concurrent"
    const val ENDPOINT = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"
    val resources = setOf(DURATION, CONCURRENT)
    /**
     * 16,000 samples per second times 200 ms gives 3200 samples per chunk, which audio turns into
     * 6400 bytes.
     */
    const val CHUNK_SAMPLES = 16_000 * 200 / 1000

    fun initial(): ByteArray {
        val payload = buildJsonObject {
            putJsonObject("audio") {
                put("format", "pcm")
                put("codec", "raw")
                put("rate", 16_000)
                put("bits", 16)
                put("channel", 1)
            }
            putJsonObject("request") {
                put("model_name", "bigmodel")
                put("result_type", "full")
                put("enable_itn", true)
                put("enable_punc", true)
            }
        }.toString().toByteArray()
        // The type byte 0b0001_0000 puts message type 1 in the high nibble with no flags, and
        // serialization 1 marks the body as JSON.
        return packet(0b0001_0000, 0b0001, payload)
    }

    /**
     * Uses message type 2, sets flag bit 0b10 only on the last chunk, and uses serialization 0 for
     * raw bytes.
     */
    fun audio(samples: ShortArray, last: Boolean): ByteArray =
        packet(
            0b0010_0000 or if (last) 0b0000_0010 else 0,
            0,
            ByteBuffer.allocate(samples.size * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .also { buffer -> samples.forEach(buffer::putShort) }
                .array()
        )

    // Header: version/header size, message type/flags, serialization/compression, reserved; then gzip body size and body.
    private fun packet(type: Int, serialization: Int, body: ByteArray): ByteArray {
        // The body is always gzipped to match compression nibble 1 in the header, so the length
        // field counts compressed bytes.
        val gzip = ByteArrayOutputStream().also { output ->
            GZIPOutputStream(output).use { it.write(body) }
        }.toByteArray()
        // The 8 bytes are the four header bytes plus the four-byte length.
        return ByteBuffer.allocate(8 + gzip.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put(0b0001_0001.toByte())
            .put(type.toByte())
            .put(((serialization shl 4) or 0b0001).toByte())
            .put(0.toByte())
            .putInt(gzip.size)
            .put(gzip)
            .array()
    }

    fun response(packet: ByteArray): Response {
        // The minimum of 8 bytes covers a one-word header plus the payload size field.
        require(packet.size in 8..MAX_PAYLOAD) { "Invalid ASR packet length" }
        // The low nibble of byte 0 is the header size in 4-byte words, so 0x11 gives 4 bytes; the
        // high nibble must be version 1.
        val headerSize = 4 * (packet[0].toInt() and 0x0F)
        require(packet[0].toInt() ushr 4 == 1 && headerSize in 4..(packet.size - 4)) { "Invalid ASR header" }
        // Masking with 0xFF before the shift keeps sign extension out of the high nibble.
        val messageType = packet[1].toInt() and 0xFF ushr 4
        val flags = packet[1].toInt() and 0x0F
        val serialization = packet[2].toInt() and 0xFF ushr 4
        val compression = packet[2].toInt() and 0x0F
        // Only server responses (0b1001) and error frames (0b1111) are accepted.
        require(messageType == 0b1001 || messageType == 0b1111) { "Unexpected ASR message type" }
        require(flags in 0..3 && compression in 0..1) { "Unsupported ASR packet" }
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN).apply { position(headerSize) }
        var sequence = 0
        // Error packets carry an unsigned error code; server responses may carry a sequence number.
        val error = if (messageType == 0b1111) {
            // An error frame needs its 4-byte code plus the 4-byte size field.
            require(buffer.remaining() >= 8)
            // The code is read as unsigned, so the word 0xFFFFFFFF gives 4294967295, not -1.
            buffer.int.toLong() and 0xFFFF_FFFFL
        } else {
            require(serialization == 1)
            // Flag bit 0 means a 4-byte sequence number comes before the size.
            if (flags and 0b0000_0001 != 0) {
                require(buffer.remaining() >= 8)
                sequence = buffer.int
            }
            null
        }
        require(buffer.remaining() >= 4)
        val size = buffer.int
        // The size must match the remaining bytes exactly, so frames with extra or missing bytes
        // are rejected.
        require(size >= 0 && size == buffer.remaining()) { "Invalid ASR payload length" }
        // The error is thrown only after the frame layout has been checked.
        if (error != null) throw ServiceError(error)
        val data = ByteArray(size).also(buffer::get).let {
            if (compression == 1) {
                ByteArrayOutputStream().also { output ->
                    GZIPInputStream(it.inputStream()).use { input ->
                        val buffer = ByteArray(4096)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Checking before each write keeps the unzipped body within
                            // MAX_PAYLOAD, so a small compressed frame cannot grow without limit.
                            require(output.size().toLong() + count <= MAX_PAYLOAD) { "ASR payload too large" }
                            output.write(buffer, 0, count)
                        }
                    }
                }.toByteArray()
            } else it
        }
        val envelope = Json.parseToJsonElement(data.decodeToString()).jsonObject
        val code = envelope["code"]?.jsonPrimitive?.longOrNull
        // A missing code, 0, or 20000000 counts as success; any other number throws.
        if (code != null && code != 0L && code != 20_000_000L) throw ServiceError(code)
        // Fields are read from payload_msg when it is an object, and otherwise from the top level.
        val payload = envelope["payload_msg"] as? JsonObject ?: envelope
        val result = payload["result"]
        // An array of results is joined with no separator, and entries without text add nothing,
        // so [{"text":"ab"},{"text":"c"}] gives "abc".
        val text = when (result) {
            is JsonObject -> result["text"]?.jsonPrimitive?.contentOrNull
            is JsonArray -> result.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" }
            else -> null
        }
        // The last-packet flag or a negative sequence marks the final response.
        val final = flags and 0b0000_0010 != 0 || sequence < 0 ||
            envelope["is_last_package"]?.jsonPrimitive?.booleanOrNull == true
        // text is null when result is missing or is neither an object nor an array.
        return Response(text, final)
    }

    data class Response(val text: String?, val last: Boolean)

    /**
     * Carries either the code from an error frame or a failing JSON code.
     */
    class ServiceError(val code: Long) : IOException("Doubao ASR code $code")

    /**
     * 1 shl 20 is 1,048,576 bytes, which limits both the raw frame and the unzipped body.
     */
    private const val MAX_PAYLOAD = 1 shl 20
}
