package com.pelberio.mika.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import com.pelberio.mika.Stubs
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.voice.HoldToTalk.State
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.TranscribeMethod
import com.pelberio.mika.voice.VoiceSource
import java.nio.file.Files
import java.time.Duration
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceHoldTest {
    private val app = RuntimeEnvironment.getApplication().also(::initI18n)
    private val cipher = AesGcmKeyCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") }
    private val store = ProviderStore(Files.createTempDirectory("providers").toFile(), cipher)
    private val speech = SpeechSettings(app.getSharedPreferences("feature_flags", Context.MODE_PRIVATE), cipher)
    private val hold = VoiceHold(VoiceSource(app, speech, store), CoroutineScope(Dispatchers.Main))

    /** Runs the main looper until the hold has an outcome. */
    private fun outcome(): State {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val s = hold.hold.state.value
            if (s is State.Done || s is State.Problem) return s
            Thread.sleep(50)
        }
        return hold.hold.state.value
    }

    @Test
    fun holdingToTalkWithAProviderModelGivesTheTranscriptOfTheRecordedClip() {
        val base = "http://localhost:${Stubs.port("stubs/llm/llm_stub.py", "--host", "localhost", "--port", "0")}/v1"
        val p = store.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, base, "sk-stand-in", listOf(ListedModel("whisper-1")))
        speech.set(SpeechChoice.Provider(p.id, "whisper-1", TranscribeMethod.AudioTranscriptions))
        // The mic hears one second at a quarter of full scale, then nothing more.
        var left = 16_000
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, left)
                for (i in 0 until n) audio[offset + i] = if ((left - i) / 40 % 2 == 0) 8192 else -8192
                left -= n
                return n
            }
        })

        hold.hold.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        hold.hold.stop()

        assertEquals(State.Done("1.0 s of audio, level 0.25"), outcome())
        assertEquals("whisper-1", hold.engine)
    }

    @Test
    fun doubaoWithoutSavedCredentialsEndsTheHoldWithWhyThereIsNoEngine() {
        speech.set(SpeechChoice.Doubao())
        hold.hold.start()
        assertEquals(State.Problem(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured)), outcome())
    }
}
