package com.pelberio.mika.core.adb

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The adb wire format. There is no framing and no length prefix at the stream level —
 * message boundaries exist only because every message starts with a fixed 24-byte header
 * that carries its own payload length.
 */
class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val data: ByteArray = EMPTY,
) {
    fun encode(): ByteArray {
        // Every header field is little-endian on the wire.
        val buf = ByteBuffer.allocate(HEADER_SIZE + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(command)
        buf.putInt(arg0)
        buf.putInt(arg1)
        buf.putInt(data.size)
        // The checksum is the sum of the payload bytes as unsigned values, e.g. bytes 0xFF, 0x01
        // give 256.
        buf.putInt(checksum(data))
        // The magic is the bitwise complement of the command. read rejects a header where they
        // disagree.
        buf.putInt(command.inv())
        buf.put(data)
        return buf.array()
    }

    override fun toString() = "${name(command)}($arg0, $arg1, ${data.size} bytes)"

    companion object {
        const val HEADER_SIZE = 24

        /** The largest payload [read] accepts by default. */
        const val MAX_PAYLOAD = 1024 * 1024

        /**
         * Each value is its mnemonic's four ASCII bytes read little-endian, so name() prints it
         * back.
         */
        const val AUTH = 0x48545541
        const val CNXN = 0x4e584e43
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257

        /** Requests a switch to TLS. */
        const val STLS = 0x534c5453

        /** The protocol version this client speaks. */
        const val VERSION = 0x01000001

        /** The version from which the payload checksum may be skipped. */
        const val VERSION_SKIP_CHECKSUM = 0x01000001

        /** The version sent with [STLS]. */
        const val STLS_VERSION = 0x01000000

        private val EMPTY = ByteArray(0)

        fun checksum(data: ByteArray): Int {
            var sum = 0
            // The mask keeps bytes unsigned. Without it, 0xFF would add -1 instead of 255.
            for (b in data) sum += b.toInt() and 0xFF
            return sum
        }

        /** The command word as its ASCII mnemonic, for log lines a human can read. */
        fun name(cmd: Int): String {
            // The low byte comes first, matching the little-endian layout.
            val chars = CharArray(4) { i -> (cmd ushr (8 * i) and 0xFF).toChar() }
            return if (chars.all { it in 'A'..'Z' }) String(chars) else "0x%08x".format(cmd)
        }

        /**
         * Reads one message, or null if the stream ends before a full header.
         *
         * EOF inside the payload throws.
         */
        fun read(input: DataInputStream, maxData: Int = MAX_PAYLOAD, verifyChecksum: Boolean = false): AdbMessage? {
            val header = ByteArray(HEADER_SIZE)
            // readFully also throws EOFException on a partial header, so a truncated header
            // returns null as well.
            try {
                input.readFully(header)
            } catch (_: EOFException) {
                return null
            }

            val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = buf.int
            val arg0 = buf.int
            val arg1 = buf.int
            val length = buf.int
            val checksum = buf.int
            val magic = buf.int

            if (magic != command.inv()) throw IOException("bad adb packet magic for ${name(command)}")
            // Length is checked before allocating, so a corrupt or oversized length cannot force a
            // huge buffer.
            if (length < 0 || length > maxData) throw IOException("adb packet too large: $length")

            // EOF in the middle of the payload propagates as EOFException, unlike EOF before the
            // header.
            val data = if (length == 0) EMPTY else ByteArray(length).also { input.readFully(it) }
            // Off by default. VERSION_SKIP_CHECKSUM marks the version from which the checksum may
            // be skipped.
            if (verifyChecksum && checksum(data) != checksum) throw IOException("bad adb packet checksum")
            return AdbMessage(command, arg0, arg1, data)
        }
    }
}
