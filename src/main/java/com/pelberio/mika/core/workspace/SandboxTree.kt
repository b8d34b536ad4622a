package com.pelberio.mika.core.workspace

import java.io.Closeable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One sandbox file tree, guarded by a reader/writer style gate:
 *  - [exclusive]: revokes the outstanding [Lease]s, waits until no [shared] holder remains and
 *    then runs its block alone.
 *  - [shared]: runs its block alongside other shared holders and keeps [exclusive] waiting
 *    until the last of them has left.
 *
 * Both are reentrant for a coroutine that already holds this tree.
 */
class SandboxTree {
    private var holders = 0 // active shared holders, mutated under [count]

    // Serialises entry: [exclusive] holds it for its whole block, [shared] only while joining.
    private val entry = Mutex()

    // Held while any shared holder is active, and by [exclusive] for its whole block.
    private val noShared = Mutex()

    // Guards [holders] and the 0↔1 transitions of [noShared].
    private val count = Mutex()
    /**
     * Changed from holder coroutines on Dispatchers.Default, so it is only touched under
     * synchronized(leases).
     */
    private val leases = LinkedHashSet<Lease>()

    /** The set of sandbox trees held by the current coroutine. */
    private suspend fun heldTrees(): Set<SandboxTree> =
        coroutineContext[Held]?.trees ?: emptySet()

    /** Runs [block] with no other holder of this tree. Reentrant on the current tree. */
    suspend fun <T> exclusive(block: suspend () -> T): T {
        val held = heldTrees()
        if (held.contains(this)) return block()
        // Take [entry] first so no new shared holder can join, release the leases' shared
        // holds, then wait for the remaining shared holders to leave.
        entry.lock()
        try {
            // Leases keep their shared hold until revoked, so noShared could not be taken until
            // they are revoked. Holding entry meanwhile stops new shared holders from joining.
            revokeLeases()
            noShared.lock()
            try {
                return withContext(Held(held + this)) { block() }
            } finally {
                noShared.unlock()
            }
        } finally {
            entry.unlock()
        }
    }

    /**
     * A revocable shared hold on the tree: [onRevoke] runs when an [exclusive] caller revokes a
     * lease that was already held.
     */
    class Lease(private val onRevoke: () -> Unit) : Closeable {
        @Volatile var revoked = false
            private set
        private var held = false
        internal val released = CompletableDeferred<Unit>()

        /**
         * Called from inside the holder's shared block. If revoke() came first, the hold is given
         * back at once and false makes lease() retry with a new lease.
         */
        internal fun markHeld(): Boolean = synchronized(this) {
            if (revoked) {
                released.complete(Unit)
                false
            } else {
                held = true
                true
            }
        }

        internal fun revoke() {
            val wasHeld = synchronized(this) {
                // A second revoke, or a revoke after close(), returns here, so onRevoke runs at
                // most once.
                if (revoked || released.isCompleted) return
                revoked = true
                held
            }
            // onRevoke runs only for a lease that lease() may already have returned. A failing
            // callback is swallowed so released is still completed.
            if (wasHeld) {
                runCatching { onRevoke() }
            }
            // Release the holder's shared hold.
            released.complete(Unit)
        }

        override fun close() {
            released.complete(Unit)
        }
    }

    suspend fun lease(
        onRevoke: () -> Unit,
    ): Lease {
        // The holder coroutine does not carry Held, so its shared() is not reentrant. Under
        // exclusive it would wait on entry forever.
        check(!heldTrees().contains(this)) { "lease() must not be called while holding the tree" }
        while (true) {
            val lease = Lease(onRevoke)
            synchronized(leases) { leases.add(lease) }

            // A separate holder coroutine keeps the shared hold after this call has returned,
            // until the lease is revoked or closed.
            val acquired = kotlinx.coroutines.CompletableDeferred<Boolean>()
            // Its own scope with SupervisorJob, so the hold outlives this call and is not
            // cancelled with the caller.
            val holder =
                kotlinx.coroutines.CoroutineScope(
                    kotlinx.coroutines.SupervisorJob() +
                        kotlinx.coroutines.Dispatchers.Default,
                ).launch {
                    try {
                        shared {
                            acquired.complete(lease.markHeld())
                            // Keep the shared hold until revoke() or close().
                            lease.released.await()
                        }
                    } finally {
                        synchronized(leases) { leases.remove(lease) }
                        // Has no effect if markHeld already answered. Otherwise it wakes the
                        // caller when shared fails.
                        acquired.complete(false)
                    }
                }
            try {
                if (acquired.await()) return lease
            } catch (e: Throwable) {
                lease.close()
                holder.cancel()
                throw e
            }
            // The lease was revoked before it could be marked held; retry with a fresh one.
        }
    }

    private suspend fun revokeLeases() {
        val all = synchronized(leases) { leases.toList() }
        if (all.isEmpty()) return
        // The revoke callbacks may block, so they run on IO and cannot be cancelled halfway.
        withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) {
            all.forEach { it.revoke() }
        }
    }

    /** Runs [block] alongside other shared holders while keeping [exclusive] out. Reentrant on the current tree. */
    suspend fun <T> shared(block: suspend () -> T): T {
        val held = heldTrees()
        if (held.contains(this)) return block() // reentrant: already holding this tree
        entry.withLock {
            count.withLock {
                // The last holder to leave unlocks noShared, and that may be a different coroutine
                // from the one that locked it.
                if (holders++ == 0) noShared.lock() // blocks while an exclusive holds [noShared]
            }
        }
        try {
            return withContext(Held(held + this)) { block() } // inner calls reentrant via Held
        } finally {
            // Never-cancel: the decrement must run even if the op was cancelled, else a leaked
            // holder blocks every future exclusive.
            withContext(kotlinx.coroutines.NonCancellable) {
                count.withLock { if (--holders == 0) noShared.unlock() }
            }
        }
    }

    private class Held(
        val trees: Set<SandboxTree>,
    ) : kotlin.coroutines.AbstractCoroutineContextElement(Held) {
        companion object Key : kotlin.coroutines.CoroutineContext.Key<Held>
    }
}
