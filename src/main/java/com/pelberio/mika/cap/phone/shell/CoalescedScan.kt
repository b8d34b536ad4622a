package com.pelberio.mika.cap.phone.shell

/**
 * Collapses a burst of [request]s into one [run]: the first request posts it, later ones before it
 * runs are absorbed; after [close] requests do nothing.
 */
internal class CoalescedScan(
    private val post: (Runnable) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val run: () -> Unit,
) {
    private var pending = false
    private var closed = false

    private val task = Runnable {
        synchronized(this) { pending = false }
        run()
    }

    fun request() {
        synchronized(this) {
            if (pending || closed) return
            pending = true
        }
        post(task)
    }

    fun close() {
        synchronized(this) {
            closed = true
            pending = false
        }
        cancel(task)
    }
}
