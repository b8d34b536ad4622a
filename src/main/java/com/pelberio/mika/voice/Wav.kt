package com.pelberio.mika.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** RIFF/WAVE files of 16 kHz mono 16-bit PCM. */
object Wav {
    private const val RATE = 16_000

    fun encode(pcm: ShortArray): ByteArray {
        val data = pcm.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        pcm.forEach { b.putShort(it) }
        return b.array()
    }

    fun silence(ms: Int): ByteArray = encode(ShortArray(ms * RATE / 1000))
}
