package com.pelberio.mika.voice

/**
 * Restart/backoff policy for continuous dictation — a pure, clock-injected state machine
 * (no Android). `onEmpty` decides restart-or-give-up after a session yields nothing;
 * `onSpeech` resets.
 */
class Restarts {
    sealed interface Decision {
        data class Restart(val delayMs: Long) : Decision
        data object GiveUp : Decision
    }

    private var quick = 0
    private var last = Long.MIN_VALUE

    fun onEmpty(now: Long): Decision {
        // The count grows only when this empty comes within WINDOW_MS of the previous one. The
        // first empty, a longer gap, or onSpeech starts it again at 1.
        quick = if (last != Long.MIN_VALUE && (now - last) <= WINDOW_MS) quick + 1 else 1
        last = now
        return when {
            // Counts 1–3 restart at once, and 4–8 restart after BACKOFF_MS. The 9th quick empty in
            // a row gives up.
            quick > MAX_QUICK -> Decision.GiveUp
            quick > QUICK -> Decision.Restart(BACKOFF_MS)
            else -> Decision.Restart(0L)
        }
    }

    fun onSpeech() { quick = 0; last = Long.MIN_VALUE }

    companion object {
        const val WINDOW_MS = 2_000L     // "quick restart" window
        const val QUICK = 3              // quick restarts tolerated immediately
        const val MAX_QUICK = 8          // more quick restarts than this in a window → give up
        const val BACKOFF_MS = 250L      // delay applied once we're past QUICK
    }
}
