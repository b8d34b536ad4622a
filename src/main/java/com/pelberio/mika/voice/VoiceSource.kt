package com.pelberio.mika.voice

import android.content.Context
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.ProviderStore
import okhttp3.OkHttpClient

/**
 * Spoken input for the chat composer and the capsule: the engine the user's speech choice
 * resolves to, and a fresh session on it for each hold.
 */
class VoiceSource(
    context: Context,
    private val settings: SpeechSettings,
    private val store: ProviderStore,
    private val http: OkHttpClient = ProviderStore.modelHttp,
) {
    private val context = context.applicationContext

    fun spec(): SpeechEngineSpec = SpeechResolver.resolve(
        settings.choice.value,
        SystemSpeech.capability(context, settings.systemSilent.value),
        store.providers.value,
    )

    /** Starts listening on the resolved engine; one that cannot run gives a session that has already failed. */
    fun session(): SpeechSession = when (val spec = spec()) {
        is SpeechEngineSpec.Unavailable -> FailedSession(SpeechFailure.Unavailable(spec.why))
        is SpeechEngineSpec.System -> SystemSpeechSession(
            context,
            spec.onDevice,
            language(),
            onNoResponse = settings::noteSystemSilent,
            onAnswered = settings::noteSystemAnswered,
            attempts = SystemSpeech.attempts(SystemSpeech.services(context), settings.systemService),
        )
        is SpeechEngineSpec.Doubao -> settings.doubaoCredentials()
            ?.let { credentials ->
                DoubaoSpeech(PcmRecorder(streaming = true), { DoubaoSocket.open(http, credentials, spec.resourceId) })
            }
            ?: FailedSession(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured))
        is SpeechEngineSpec.Provider -> ProviderSpeech(PcmRecorder(), { wav ->
            Transcriber(http, store.clientHeaders(spec.provider)).transcribe(
                spec.provider,
                store.providerKey(spec.provider.id),
                spec.model,
                spec.method,
                wav,
                SystemSpeech.isoCode(language()),
            )
        })
    }

    private fun language(): String = SystemSpeech.speechTag(AppLanguage.current(context))
}
