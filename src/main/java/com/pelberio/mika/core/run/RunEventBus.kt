/*
 * Forwards each run event and media payload to every subscribed sink, swallowing each sink's
 * failures except cancellation.
 */
package com.pelberio.mika.core.run

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/** Fan-out sink that forwards run events to every subscriber. */
class RunEventBus : RunSink {
    private val listeners = CopyOnWriteArrayList<RunSink>()
    fun subscribe(listener: RunSink): AutoCloseable {
        listeners += listener
        // Closing the returned handle unsubscribes; a listener subscribed twice needs two closes,
        // since each removes one entry.
        return AutoCloseable { listeners -= listener }
    }
    override fun event(e: RunEvent) {
        // Iteration runs over a snapshot, so subscribing or closing during delivery does not
        // change the current pass.
        listeners.forEach { sink ->
            // One failing listener must not affect the others.
            try {
                sink.event(e)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
            }
        }
    }
    override fun media(mediaId: Int, png: ByteArray) {
        listeners.forEach {
            try {
                it.media(mediaId, png)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
            }
        }
    }
}
