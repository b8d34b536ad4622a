package com.pelberio.mika.takeover

/**
 * Takeovers of all runs in the order they asked: only the first is handed to the user; the
 * others wait and start their countdown when they reach the front.
 */
class TakeoverQueue {
    private val waiting = ArrayList<Takeover>()

    fun join(t: Takeover) {
        val front = synchronized(this) {
            if (t in waiting) return
            waiting += t
            waiting.size == 1
        }
        if (front) t.reachedFront()
    }

    fun leave(t: Takeover) {
        val next = synchronized(this) {
            val wasFirst = waiting.firstOrNull() === t
            if (!waiting.remove(t) || !wasFirst) return
            waiting.firstOrNull()
        }
        next?.reachedFront()
    }

    /** True also for a takeover not in the queue: nothing is ahead of it. */
    @Synchronized
    fun isFirst(t: Takeover): Boolean = waiting.firstOrNull()?.let { it === t } ?: true

    /** How many takeovers wait behind [t]; 0 when it is not queued. */
    @Synchronized
    fun behind(t: Takeover): Int {
        val i = waiting.indexOf(t)
        return if (i < 0) 0 else waiting.size - 1 - i
    }
}
