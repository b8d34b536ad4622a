package com.pelberio.mika.cap.phone.shell

import java.lang.reflect.Method

/** Keeps displays awake while a capture runs, by poking each one on a repeat.
 *
 *  Once a poke fails, every repeat is stopped and later starts are ignored. */
class DisplayAwake(
    private val poke: (displayId: Int) -> Boolean,
    private val repeat: (Runnable) -> () -> Unit,
) {
    /** displayId → stop-repeating handle. */
    private val running = HashMap<Int, () -> Unit>()

    /**
     * Written by giveUp() on whatever thread runs the repeat, and read by start() on the caller's
     * thread.
     */
    @Volatile
    private var unavailable = false

    /** Start keeping a display awake; replaces an earlier repeat for it, and is a no-op once pokes have failed. */
    fun start(displayId: Int) {
        if (unavailable) return
        val stop = repeat(Runnable {
            if (!poke(displayId)) giveUp()
        })
        // A second start for the same display gets the old handle back; it is stopped outside the
        // lock, so no stop callback runs while holding running.
        val replaced = synchronized(running) { running.put(displayId, stop) }
        replaced?.invoke()
        // giveUp() may have run between the check and here; never leave it seated.
        if (unavailable) stopAll()
    }

    /** A window left a display, or the display is gone. */
    fun stop(displayId: Int) {
        synchronized(running) { running.remove(displayId) }?.invoke()
    }

    /** Capture ended. */
    fun stopAll() {
        // Handles are copied and cleared under the lock and invoked after it; a start that lands
        // after the clear keeps its own entry.
        val stops = synchronized(running) {
            val all = running.values.toList()
            running.clear()
            all
        }
        for (stop in stops) stop()
    }

    /** A failed poke means later ones fail too; stop every repeat and refuse new starts. */
    private fun giveUp() {
        unavailable = true
        stopAll()
    }

    companion object {
        /** How often a display is poked. */
        const val PERIOD_MS = 4_000L

        /** `userActivity` event: a touch. */
        const val EVENT_TOUCH = 2

        /**
         * A null groupId is not equal to this, so it counts as non-default and only the own-group
         * flag decides.
         */
        private const val DEFAULT_DISPLAY_GROUP = 0

        /** Whether a display in its own, non-default display group needs waking on its own. */
        fun needed(flags: Int, ownGroupFlag: Int, groupId: Int?): Boolean =
            (flags and ownGroupFlag) != 0 && groupId != DEFAULT_DISPLAY_GROUP

        private val PER_DISPLAY = arrayOf(
            Int::class.javaPrimitiveType!!,                              // displayId
            java.lang.Long.TYPE,                                         // when (uptimeMillis)
            Int::class.javaPrimitiveType!!,                              // userActivity event
            Int::class.javaPrimitiveType!!,                              // flags
        )

        /** The per-display `userActivity(displayId, when, event, flags)` of [cls], or null where it
         *  doesn't exist. */
        fun userActivityMethod(cls: Class<*>): Method? =
            cls.methods.firstOrNull {
                // Only the exact four-parameter overload matches; other userActivity signatures
                // are skipped.
                it.name == "userActivity" && it.parameterTypes.contentEquals(PER_DISPLAY)
            }
    }
}
