package com.pelberio.mika.core.run

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Messages the user sends to a running run: steers, taken by the loop between steps. Put on the
 * run's coroutine context, it lets [waitOrSteer] cut waits short when a steer comes in.
 */
class RunInbox : AbstractCoroutineContextElement(RunInbox) {
    companion object Key : CoroutineContext.Key<RunInbox>

    private val pending = ArrayDeque<String>()
    private val count = MutableStateFlow(0)

    /** How many steers wait to be taken. */
    val waiting: StateFlow<Int> get() = count

    @Synchronized
    fun steer(text: String) {
        pending.addLast(text)
        count.value = pending.size
    }

    /** All steers sent since the last call, oldest first. */
    @Synchronized
    fun drain(): List<String> = pending.toList().also {
        pending.clear()
        count.value = 0
    }
}
