package com.pelberio.mika.cap.phone.shell

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/** Rescans display orientation whenever the task stack changes.
 *
 *  Listens through `ITaskStackListener` on [taskManager]; where that listener can't be registered,
 *  it polls instead for as long as [active] holds.
 *
 *  Every failure mode degrades to "no auto-fix". */
internal class DisplayOrientationWatch(
    private val taskManager: Any,
    private val active: () -> Boolean,
    private val sync: () -> Unit,
) {
    /**
     * Each instance starts its own thread; only close() quits it.
     */
    private val thread = HandlerThread("mika-display-orientation").also { it.start() }
    private val handler = Handler(thread.looper)

    /** A burst of task-stack churn collapses to one [sync]. */
    private val scan = CoalescedScan(
        post = { handler.postDelayed(it, 50L) },
        cancel = { handler.removeCallbacks(it) },
        run = { runCatching { sync() }.onFailure { Log.w("MikaShell", "display orientation scan failed", it) } },
    )

    @Volatile
    private var closed = false

    private val signal = object : Binder() {
        init {
            // With a null owner, queryLocalInterface finds nothing, so Stub.asInterface wraps this
            // binder in a proxy whose calls arrive in onTransact below.
            attachInterface(null, "android.app.ITaskStackListener")
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Any listener call means the task stack changed; which one doesn't matter.
            if (code in 1 until 0x01000000) {
                scan.request()
                return true
            }
            return super.onTransact(code, data, reply, flags)
        }
    }

    private val listener: Any? = runCatching {
        Class.forName("android.app.ITaskStackListener\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, signal)
    }.getOrNull()

    private val listening: Boolean =
        listener != null && runCatching {
            // first() throws when no such method exists; runCatching turns that into polling. With
            // overloads, whichever comes first by name is used.
            taskManager.javaClass.methods
                .first { it.name == "registerTaskStackListener" }
                .invoke(taskManager, listener)
        }.isSuccess

    private val poll = object : Runnable {
        override fun run() {
            if (closed) return
            // Once active() is false the poll is not reposted, so polling ends for good.
            if (!active()) return
            scan.request()
            handler.postDelayed(this, POLL_MS)
        }
    }

    init {
        // A registered listener fires only on the next change, so one scan is requested now for
        // the current state.
        if (listening) scan.request() else handler.post(poll)
    }

    fun close() {
        closed = true
        // Drop a pending scan first.
        scan.close()
        if (listening) {
            runCatching {
                taskManager.javaClass.methods
                    .first { it.name == "unregisterTaskStackListener" }
                    .invoke(taskManager, listener)
            }
        }
        // Clears the pending poll and any queued scan so none runs after close().
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    private companion object {
        // Poll interval when no task-stack listener could be registered.
        const val POLL_MS = 500L
    }
}
