package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError

/** Why a speech session ended without text. */
sealed interface SpeechFailure {
    data object AudioError : SpeechFailure
    data object Busy : SpeechFailure
    data object NoPermission : SpeechFailure
    data object Network : SpeechFailure
    data object MicUnavailable : SpeechFailure

    /** The chosen engine cannot run at all. */
    data class Unavailable(val why: SpeechEngineSpec.Why) : SpeechFailure

    /** The speech service answered with an error. */
    data class Provider(val error: ModelError) : SpeechFailure
}
