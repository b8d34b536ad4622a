package com.pelberio.mika.voice

/** The engine a speech choice resolves to, or why there is none. */
sealed interface SpeechEngineSpec {
    data class Unavailable(val why: Why) : SpeechEngineSpec
    data class Doubao(val resourceId: String) : SpeechEngineSpec
    data class System(val onDevice: Boolean) : SpeechEngineSpec
    data class Provider(val provider: com.pelberio.mika.settings.Provider, val model: String, val method: TranscribeMethod) :
        SpeechEngineSpec

    enum class Why { Off, DoubaoNotConfigured, SystemNoResponse, NoSystemNoModel, SystemGone, ProviderGone }
}
