package com.pelberio.mika.task

/**
 * One wake lock shared by many leases. The underlying lock is acquired by the first lease that
 * acquires and released only when the last held lease releases.
 */
class SharedWakeLock(private val lock: WakeLockPort) {
    private var count = 0

    /**
     * A holder that acquires and releases through this object's count, never [lock] directly.
     * acquire/release are idempotent per lease.
     */
    fun lease(): WakeLockPort = object : WakeLockPort {
        private var held = false

        override fun acquire() {
            // Every lease locks the shared object, so count, each held flag and the underlying
            // acquire or release change together.
            synchronized(this@SharedWakeLock) {
                // Without this guard a repeated acquire would count twice and keep the lock after
                // this lease's release.
                if (held) return
                held = true
                // Post-increment: only the lease moving count from 0 to 1 acquires.
                val first = count++ == 0
                if (first) lock.acquire()
            }
        }

        override fun release() {
            synchronized(this@SharedWakeLock) {
                if (!held) return
                held = false
                val last = --count == 0
                if (last) lock.release()
            }
        }
    }
}
