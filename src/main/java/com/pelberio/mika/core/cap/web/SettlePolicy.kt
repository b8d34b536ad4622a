package com.pelberio.mika.core.cap.web

import kotlinx.coroutines.delay

/** When a page counts as settled after an action or a load. */
object SettlePolicy {
    /**
     * Polls [sample] every [pollMs] until it gives the same non-null value [stablePolls] times in a
     * row; a page still empty after [emptyPolls] polls counts as stable too. False after [capMs].
     */
    suspend fun contentStable(
        clock: () -> Long,
        sample: suspend () -> Any?,
        pollMs: Long,
        stablePolls: Int,
        emptyPolls: Int,
        capMs: Long,
    ): Boolean {
        val end = clock() + capMs
        var last: Any? = null
        var same = 0
        var empty = 0
        while (true) {
            val now = sample()
            if (now == null) {
                if (++empty >= emptyPolls) return true
                same = 0
            } else {
                same = if (now == last) same + 1 else 0
                if (same >= stablePolls) return true
            }
            last = now
            if (clock() >= end) return false
            delay(pollMs)
        }
    }

    /**
     * Waits for the page's own changes to go quiet ([awaitQuiet], at most [domCapMs]), then for
     * the network ([isQuiet], polled every [pollMs]) until [capMs] from the start. True when both
     * went quiet in time.
     */
    suspend fun settle(
        clock: () -> Long,
        awaitQuiet: suspend (Long) -> Boolean,
        isQuiet: () -> Boolean,
        domCapMs: Long,
        capMs: Long,
        pollMs: Long,
    ): Boolean {
        val end = clock() + capMs
        val dom = awaitQuiet(domCapMs)
        while (!isQuiet()) {
            if (clock() >= end) return false
            delay(pollMs)
        }
        return dom
    }
}
