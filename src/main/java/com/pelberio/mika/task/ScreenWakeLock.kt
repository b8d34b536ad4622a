package com.pelberio.mika.task

import android.content.Context
import android.os.PowerManager

/**
 * Wake hold behind the [SharedWakeLock] gate that keeps the screen on (dimmed) while a task drives
 * the phone. The lock is not reference counted, and [release] only lets go of a held lock.
 */
@Suppress("DEPRECATION")
class ScreenWakeLock(context: Context) : WakeLockPort {
    /**
     * Not reference counted: repeated acquire calls keep one hold, and a single release frees it.
     */
    private val lock: PowerManager.WakeLock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(LEVEL, "Mika:task")
        .apply { setReferenceCounted(false) }

    /**
     * The hold lapses on its own after MAX_HOLD_MS (6 × 60 × 60 × 1000 = 21,600,000 ms, six
     * hours).
     */
    override fun acquire() = lock.acquire(MAX_HOLD_MS)

    override fun release() {
        // Releasing an unheld non-counted lock throws, and a lock that timed out is no longer
        // held.
        if (lock.isHeld) lock.release()
    }

    companion object {
        const val LEVEL = PowerManager.SCREEN_DIM_WAKE_LOCK

        // The framework needs a finite hold; this is a ceiling for a lease that is never released.
        private const val MAX_HOLD_MS = 6L * 60 * 60 * 1000
    }
}
