/*
 * Maps a saved SpeechChoice to a SpeechEngineSpec with the same branch order as
 * SpeechOptions.summary, so the label and the engine agree. Each failed check returns Unavailable
 * with a Why rather than switching to another engine.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.settings.Provider

/**
 * 把语音选择解析为具体引擎：点了哪个就用哪个，不可用时给出原因，不静默改道。
 */
object SpeechResolver {

    /**
     * The result depends only on the three arguments, so a provider removed from the list yields
     * ProviderGone.
     */
    fun resolve(choice: SpeechChoice, system: SystemCapability, providers: List<Provider>): SpeechEngineSpec =
        when (choice) {
            SpeechChoice.Off -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off)
            is SpeechChoice.Doubao -> if (DoubaoProtocol.resources.contains(choice.resourceId))
                // The resource id must be listed in DoubaoProtocol.resources, otherwise
                // DoubaoNotConfigured.
                SpeechEngineSpec.Doubao(choice.resourceId)
            else SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured)
            // Auto resolves only to the system recognizer, never to a provider. Without a
            // recognizer the reason is NoSystemNoModel.
            SpeechChoice.Auto -> when {
                system.usable -> SpeechEngineSpec.System(system.onDevice)
                system.available -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)
                else -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.NoSystemNoModel)
            }
            // System differs from Auto only in reporting SystemGone when no recognizer exists.
            SpeechChoice.System -> when {
                system.usable -> SpeechEngineSpec.System(system.onDevice)
                system.available -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)
                else -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemGone)
            }
            is SpeechChoice.Provider -> providers.find { it.id == choice.providerId }
                ?.let { SpeechEngineSpec.Provider(it, choice.model, choice.method) }
                ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderGone)
        }
}
