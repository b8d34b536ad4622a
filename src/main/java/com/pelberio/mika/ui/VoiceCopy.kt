package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure

/** Wording of voice input: what went wrong, and how long a hold may still last. */
object VoiceCopy {
    /** Nothing was recognised. */
    val NO_MATCH: String get() = tr(R.string.voice_no_match)

    /** A hold lasts at most a minute; the last ten seconds are counted down. */
    private const val MAX_MS = 60_000L
    private const val COUNT_FROM_MS = 10_000L

    fun countdown(elapsedMs: Long): String? {
        val left = MAX_MS - elapsedMs
        if (left > COUNT_FROM_MS || left < 0) return null
        return tr(R.string.voice_seconds_left, ((left + 999) / 1000).toInt())
    }

    fun failure(why: SpeechFailure): String = when (why) {
        SpeechFailure.AudioError, SpeechFailure.MicUnavailable -> tr(R.string.voice_fail_mic)
        SpeechFailure.Busy -> tr(R.string.voice_fail_busy)
        SpeechFailure.NoPermission -> tr(R.string.voice_permission_body)
        SpeechFailure.Network -> tr(R.string.voice_fail_network)
        is SpeechFailure.Provider -> tr(R.string.speech_pick_failed, why.error.message.orEmpty())
        is SpeechFailure.Unavailable -> unavailable(why.why)
    }

    fun unavailable(why: SpeechEngineSpec.Why): String = when (why) {
        SpeechEngineSpec.Why.Off -> tr(R.string.voice_off)
        SpeechEngineSpec.Why.DoubaoNotConfigured -> tr(R.string.voice_doubao_missing)
        SpeechEngineSpec.Why.SystemNoResponse, SpeechEngineSpec.Why.SystemGone -> tr(R.string.voice_system_gone)
        SpeechEngineSpec.Why.NoSystemNoModel, SpeechEngineSpec.Why.ProviderGone -> tr(R.string.voice_no_engine)
    }
}
