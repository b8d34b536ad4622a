package com.pelberio.mika

import org.robolectric.shadows.ShadowAudioRecord

/**
 * The phone's microphone under Robolectric: a tone at a quarter of full scale, heard in real time as
 * a device's mic is (Robolectric's own AudioRecord hands out silence as fast as it is read, which
 * overflows a streaming recorder's buffer at once).
 */
object TestMic {
    fun install() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 16L)
            for (i in 0 until size) audio[offset + i] = if (i / 40 % 2 == 0) 8192 else -8192
            return size
        }
    })
}
