package com.pelberio.mika.voice

import com.pelberio.mika.Stubs
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class DoubaoSpeechTest {
    /** A mic that has already heard one second at a quarter of full scale, in 200 ms chunks. */
    private class Heard : StreamingRecorder {
        private val audio = Channel<ShortArray>(Channel.UNLIMITED).apply {
            repeat(5) { trySend(ShortArray(3200) { i -> if (i / 40 % 2 == 0) 8192 else -8192 }) }
            close()
        }
        override val chunks = audio
        override val level = MutableStateFlow(0f)
        override fun start() = true
        override fun stop() = ShortArray(0)
        override fun cancel() = Unit
    }

    @Test
    fun theStreamedClipGivesPartialTextAndThenTheFinalTranscript() = runBlocking {
        val port = Stubs.port("stubs/doubao/doubao_stub.py", "--port", "0")
        System.setProperty("mika.doubao.endpoint", "ws://127.0.0.1:$port/api/v3/sauc/bigmodel_async")
        val session = DoubaoSpeech(Heard(), {
            DoubaoSocket.open(OkHttpClient(), DoubaoCredentials("stand-in-key", "", ""), DoubaoProtocol.DURATION)
        })
        val events = withTimeout(20_000) { session.events.filter { it !is SpeechEvent.Level }.toList() }
        assertEquals(SpeechEvent.Partial("", "0.2 s of audio, level 0.25"), events.first())
        assertEquals(SpeechEvent.Final("1.0 s of audio, level 0.25"), events.last())
    }
}
