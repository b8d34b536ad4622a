package com.pelberio.mika.task

import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import java.util.concurrent.locks.ReentrantLock

/** How a start request was taken. */
sealed interface StartResult<out T> {
    /** The conversation already has a run, and the start would not wait for it. */
    data object AlreadyRunningInConversation : StartResult<Nothing>
    /** Waits for a slot or for its conversation; [position] counts from 1. */
    data class Queued<T>(val run: T, val position: Int) : StartResult<T>
    data class Started<T>(val run: T) : StartResult<T>
}

/**
 * The runs of the task service: those running, those queued behind the parallel limit or behind
 * another run of their conversation, and messages held for a busy conversation. Each run is
 * recorded in [store] from its start, so a process death leaves a trace to recover from. Apps,
 * the clipboard and takeovers are shared through [resources]; only running runs hold apps.
 *
 * The center's lock is never held while calling into [resources], whose lock is held while
 * asking the center which runs are active.
 */
class TaskCenter<T : Any>(
    private val limit: () -> ParallelLimit,
    private val conversationOf: (T) -> String,
    private val keyOf: (T) -> String,
    val store: RunStore,
    private val resources: ResourceScheduler,
    private val factory: (conversation: String, goal: String) -> T,
) {
    val clipLock: ReentrantLock get() = resources.clipboard
    val takeoverQueue: TakeoverQueue get() = resources.takeoverQueue

    private val active = ArrayList<T>()
    private val waiting = ArrayList<T>()
    /** Messages (conversation, text) held until their conversation has no run. */
    private val held = ArrayList<Pair<String, String>>()

    /** Running runs first, then queued ones in the order they will reach a slot. */
    @Synchronized fun runs(): List<T> = active + waiting

    @Synchronized fun running(): List<T> = active.toList()

    @Synchronized fun queued(): List<T> = waiting.toList()

    @Synchronized fun isQueued(run: T): Boolean = waiting.any { it === run }

    @Synchronized fun byKey(key: String): T? = runs().firstOrNull { keyOf(it) == key }

    @Synchronized fun byConversation(conversation: String): T? = runs().firstOrNull { conversationOf(it) == conversation }

    private fun holderActive(key: String): Boolean = synchronized(this) { active.any { keyOf(it) == key } }

    fun reserve(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        resources.reserveApp(pkg, runKey, ::holderActive, stillUsed)

    fun appFree(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        resources.appFree(pkg, runKey, ::holderActive, stillUsed)

    suspend fun awaitApp(pkg: String, runKey: String, timeoutMs: Long, free: suspend () -> Boolean): AppWait =
        resources.awaitApp(pkg, runKey, timeoutMs, ::holderActive, free)

    /**
     * True when nothing holds [thread] and the message may start at once; otherwise it is held,
     * behind any message held before it, until [takeReady] hands it out.
     */
    @Synchronized
    fun deferOrStart(thread: String, text: String): Boolean {
        if (runs().none { conversationOf(it) == thread } && held.none { it.first == thread }) return true
        held += thread to text
        return false
    }

    /** The first held message of each conversation no run holds any more, as (conversation, text). */
    @Synchronized
    fun takeReady(): List<Pair<String, String>> {
        val busy = runs().map(conversationOf).toMutableSet()
        val ready = held.filter { busy.add(it.first) }
        held.removeAll { m -> ready.any { it === m } }
        return ready
    }

    /**
     * Starts a run in [conversation], or queues it behind the parallel limit. A conversation with
     * a run already refuses the start, unless the start is [patient]: then it queues behind it.
     */
    fun tryStart(conversation: String, goal: String, patient: Boolean): StartResult<T> {
        val cap = limit().n
        return synchronized(this) {
            val inConversation = runs().any { conversationOf(it) == conversation }
            if (inConversation && !patient) return StartResult.AlreadyRunningInConversation
            val run = factory(conversation, goal)
            store.save(StoredRun(RunId(keyOf(run)), RunPhase.Running, conversation, goal))
            if (inConversation || active.size >= cap) {
                waiting += run
                StartResult.Queued(run, waiting.size)
            } else {
                active += run
                StartResult.Started(run)
            }
        }
    }

    private fun update(run: T, change: (StoredRun) -> StoredRun) {
        store.get(RunId(keyOf(run)))?.let { store.save(change(it)) }
    }

    fun markRunning(run: T) = update(run) { it.copy(inFlight = true) }

    /** The result [text] about to be delivered under [key]; [ok] when the run succeeded. */
    fun markResult(run: T, text: String, key: String, ok: Boolean) =
        update(run) { it.copy(reply = text, deliveryId = key, runSucceeded = ok) }

    fun markDelivered(run: T) = update(run) { it.copy(phase = RunPhase.Ended, inFlight = false) }

    /**
     * Takes an ended run out and frees its apps; returns the queued runs that now take the free
     * slots, already counted as running, in queue order. A conversation gets one run at a time.
     */
    fun onEnded(run: T): List<T> {
        val cap = limit().n
        val ready = synchronized(this) {
            active.removeAll { it === run }
            waiting.removeAll { it === run }
            val taken = ArrayList<T>()
            val each = waiting.iterator()
            while (active.size < cap && each.hasNext()) {
                val next = each.next()
                if (active.none { conversationOf(it) == conversationOf(next) }) {
                    each.remove()
                    active += next
                    taken += next
                }
            }
            taken
        }
        resources.releaseOwner(keyOf(run))
        return ready
    }

    /** Takes [run] out of the queue; false when it is not queued (it runs, or is gone). */
    fun cancelIfQueued(run: T): Boolean {
        val removed = synchronized(this) { waiting.removeAll { it === run } }
        if (removed) update(run) { it.copy(phase = RunPhase.Ended) }
        return removed
    }
}
