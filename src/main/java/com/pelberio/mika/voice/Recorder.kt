package com.pelberio.mika.voice

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/** A microphone capture of 16 kHz mono 16-bit PCM. */
interface Recorder {
    /** Starts capturing; false when the mic cannot be opened. */
    fun start(): Boolean

    /** Current level, 0..1. */
    val level: StateFlow<Float>

    /** Ends the capture and hands back what was recorded. */
    fun stop(): ShortArray

    /** Ends the capture and drops what was recorded. */
    fun cancel()
}

/** A [Recorder] that also hands out the audio while it is captured. */
interface StreamingRecorder : Recorder {
    val chunks: ReceiveChannel<ShortArray>
}
