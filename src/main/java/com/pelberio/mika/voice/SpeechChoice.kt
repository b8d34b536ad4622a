package com.pelberio.mika.voice

/**
 * The user's spoken-input choice — which recognizer to use.
 */
sealed interface SpeechChoice {
    /** Recognizer picked automatically. */
    data object Auto : SpeechChoice

    /** Force the Doubao engine, with its resource id. */
    data class Doubao(val resourceId: String = "volc.seedasr.sauc.duration") : SpeechChoice

    /** Force the on-device system recognizer. */
    data object System : SpeechChoice

    /** Force a configured provider row by id, with its model and transcription method. */
    data class Provider(val providerId: String, val model: String, val method: TranscribeMethod) : SpeechChoice

    /** Spoken input off. */
    data object Off : SpeechChoice
}
