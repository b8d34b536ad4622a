package com.pelberio.mika.voice

/** One system-speech-recognizer candidate. [permission] may be null. */
data class RecognizerService(
    val component: String,
    val open: Boolean,
    val permission: String?,
)
