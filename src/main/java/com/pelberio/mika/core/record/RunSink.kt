package com.pelberio.mika.core.record

/** Receives a run's events and the screens it saves. */
interface RunSink {
    fun event(e: RunEvent)
    /** A saved screen; sinks that keep no media ignore it. */
    fun media(mediaId: Int, png: ByteArray) {}
}
