/*
 * Represents a session that could not start: its events finish with a Failed event at
 * construction, and live is false.
 */
package com.pelberio.mika.voice

import kotlinx.coroutines.flow.Flow

class FailedSession(why: SpeechFailure) : SpeechSession {
    private val out = SessionEvents().also { it.finish(SpeechEvent.Failed(why)) }
    override val events: Flow<SpeechEvent> = out.flow
    override val live = false

    override fun release() = Unit

    override fun cancel() { out.cancel() }
}
