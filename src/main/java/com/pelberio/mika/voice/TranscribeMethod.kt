package com.pelberio.mika.voice

/** The request form a provider model takes a recording in (see [Transcriber]). */
enum class TranscribeMethod { AudioTranscriptions, ChatInputAudio, ChatInputAudioUri, ChatInputAudioOnly, GeminiInline }
