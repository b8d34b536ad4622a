package com.pelberio.mika.voice

/** What one speech session reports: levels and partial text while listening, then one Final or Failed. */
sealed interface SpeechEvent {
    /** Mic level, 0..1. */
    data class Level(val value: Float) : SpeechEvent

    /** Text so far: [stable] is settled, [tail] may still change. */
    data class Partial(val stable: String, val tail: String) : SpeechEvent

    /** Recording is over and the clip is being turned into text. */
    data object Converting : SpeechEvent

    data class Final(val text: String) : SpeechEvent

    data class Failed(val why: SpeechFailure) : SpeechEvent
}
