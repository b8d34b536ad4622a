package com.pelberio.mika.cap.phone.display

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A display created on first use rather than at construction.
 */
class LazyDisplay<T>(
    val width: Int,
    val height: Int,
    private val create: suspend () -> T,
) {
    @Volatile private var display: T? = null
    private val lock = Mutex()

    /** The display when it exists, without creating one. */
    val current: T? get() = display

    suspend fun get(): T {
        // The fast path skips the lock. Inside the lock the value is checked again, so concurrent
        // callers run create only once. If create throws, nothing is stored and the next call
        // retries.
        display?.let { return it }
        return lock.withLock {
            display ?: create().also { display = it }
        }
    }
}
