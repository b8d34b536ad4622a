package com.pelberio.mika.core.run

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Runs a wait, unless a steer is waiting in the run's [RunInbox] or comes in meanwhile: then the
 * wait is cancelled and null returned. Outside a run (no inbox on the context) it just waits.
 */
suspend fun <T> waitOrSteer(block: suspend () -> T): T? {
    val inbox = currentCoroutineContext()[RunInbox] ?: return block()
    if (inbox.waiting.value > 0) return null
    return coroutineScope {
        val work = async { block() }
        val steered = async { inbox.waiting.first { it > 0 } }
        select {
            work.onAwait { steered.cancel(); it }
            steered.onAwait { work.cancel(); null }
        }
    }
}
