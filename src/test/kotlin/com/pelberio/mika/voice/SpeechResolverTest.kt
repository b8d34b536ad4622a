package com.pelberio.mika.voice

import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.voice.SpeechEngineSpec.Why
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechResolverTest {
    private val provider = Provider("p1", "Stand-in", ProviderConfig.Kind.OpenAiCompat, "http://localhost/v1")
    private val answering = SystemCapability(available = true, onDevice = true)
    private val silent = SystemCapability(available = true, onDevice = false, silent = true)
    private val none = SystemCapability(available = false, onDevice = false)

    private fun resolve(choice: SpeechChoice, system: SystemCapability) =
        SpeechResolver.resolve(choice, system, listOf(provider))

    @Test
    fun eachChoiceGetsItsOwnEngineOrSaysWhyNot() {
        assertEquals(SpeechEngineSpec.Unavailable(Why.Off), resolve(SpeechChoice.Off, answering))
        assertEquals(SpeechEngineSpec.System(true), resolve(SpeechChoice.Auto, answering))
        assertEquals(SpeechEngineSpec.Unavailable(Why.SystemNoResponse), resolve(SpeechChoice.Auto, silent))
        assertEquals(SpeechEngineSpec.Unavailable(Why.NoSystemNoModel), resolve(SpeechChoice.Auto, none))
        assertEquals(SpeechEngineSpec.Unavailable(Why.SystemNoResponse), resolve(SpeechChoice.System, silent))
        assertEquals(SpeechEngineSpec.Unavailable(Why.SystemGone), resolve(SpeechChoice.System, none))
        assertEquals(SpeechEngineSpec.Doubao(DoubaoProtocol.CONCURRENT), resolve(SpeechChoice.Doubao(DoubaoProtocol.CONCURRENT), none))
        assertEquals(SpeechEngineSpec.Unavailable(Why.DoubaoNotConfigured), resolve(SpeechChoice.Doubao("other"), answering))
        val method = TranscribeMethod.AudioTranscriptions
        assertEquals(SpeechEngineSpec.Provider(provider, "whisper-1", method), resolve(SpeechChoice.Provider("p1", "whisper-1", method), answering))
        assertEquals(SpeechEngineSpec.Unavailable(Why.ProviderGone), resolve(SpeechChoice.Provider("gone", "whisper-1", method), answering))
    }
}
