package com.pelberio.mika.voice

import android.app.Application
import android.content.Context
import com.pelberio.mika.settings.AesGcmKeyCipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechSettingsTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("feature_flags", Context.MODE_PRIVATE)
    private val cipher = AesGcmKeyCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") }

    private fun settings() = SpeechSettings(prefs, cipher)

    @Test
    fun aChosenEngineAndDoubaoCredentialsOutliveTheInstanceAndTwoSilentSessionsMarkTheRecogniserSilent() {
        val provider = SpeechChoice.Provider("p1", "whisper-1", TranscribeMethod.ChatInputAudio)
        settings().set(provider)
        assertEquals(provider, settings().choice.value)

        settings().saveDoubao(DoubaoCredentials("", "app-1", "access-1"), DoubaoProtocol.DURATION)
        assertEquals(SpeechChoice.Doubao(DoubaoProtocol.DURATION), settings().choice.value)
        assertEquals(DoubaoCredentials("", "app-1", "access-1"), settings().doubaoCredentials())
        assertFalse(prefs.all.values.any { "access-1" in it.toString() })
        settings().clearDoubao()
        assertEquals(SpeechChoice.Off, settings().choice.value)
        assertNull(settings().doubaoCredentials())

        val s = settings()
        s.noteSystemSilent()
        assertFalse(s.systemSilent.value)
        s.noteSystemSilent()
        assertTrue(s.systemSilent.value)
        assertTrue(settings().systemSilent.value)
        s.set(SpeechChoice.System)
        assertFalse(settings().systemSilent.value)
    }
}
