package com.pelberio.mika.core.run

/** Messages the user sends to a running run: steers, taken by the loop between steps. */
class RunInbox {
    private val pending = ArrayDeque<String>()

    @Synchronized
    fun steer(text: String) {
        pending.addLast(text)
    }

    /** All steers sent since the last call, oldest first. */
    @Synchronized
    fun drain(): List<String> = pending.toList().also { pending.clear() }
}
