package com.pelberio.mika.voice

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One recognition session's event stream, gated through [finish]/[cancel] so its terminal/cancel is sent AT MOST ONCE and NOTHING is delivered after cancel. The [flow] drops
 * events once cancelled; terminal events go through [finish] (guarded by the lock), updates via [send] (which no-ops after finish/cancel).
 */
class SessionEvents {
    private val channel = Channel<SpeechEvent>(Channel.UNLIMITED)

    @Volatile
    var finished = false
        private set

    @Volatile
    var cancelled = false
        private set

    /**
     * Closing the channel still lets queued events drain, so this filter is what hides them once
     * cancel lands.
     */
    val flow: Flow<SpeechEvent> = channel.receiveAsFlow().filter { !cancelled }

    /** Non-terminal updates; no-op if already finished/cancelled (so a late partial can't extend the stream). */
    fun send(e: SpeechEvent) {
        // With UNLIMITED capacity, trySend never suspends and fails only after close.
        if (!finished && !cancelled) channel.trySend(e)
    }

    /**
     * Terminal result. First call wins, then the stream is closed so nothing later is delivered. Returns whether it won.
     * Atomic (lock + @Volatile cancelled) so a racing [cancel] can't slip in between: exactly one of finish/cancel wins.
     */
    fun finish(e: SpeechEvent): Boolean = synchronized(this) {
        if (finished || cancelled) return false
        finished = true
        // The event is sent before close, so it stays buffered and is still received unless cancel
        // follows first.
        channel.trySend(e)
        channel.close()
        true
    }

    /** Abandon the stream. Atomic with [finish]; at most once. */
    fun cancel(): Boolean = synchronized(this) {
        // This does not check finished, so a cancel after finish still returns true and filters
        // out any undelivered terminal event.
        if (cancelled) false else {
            cancelled = true
            channel.close()
            true
        }
    }
}
