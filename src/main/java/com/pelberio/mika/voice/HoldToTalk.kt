package com.pelberio.mika.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The hold-to-talk gesture as a state machine. All input is callbacks; [clock] is injected so
 * movement rules and the length caps can be tested without a microphone.
 *
 * Design points that are easy to get wrong:
 *  - Release in the cancel zone discards the recognizer results even if they arrive after the
 *    release: the session is dropped, so later events are ignored.
 *  - A release shorter than [minMs] is treated as an accidental tap and ends in a
 *    [State.Problem] without a reason.
 *  - Reaching [maxMs] releases the gesture as if the finger had come up.
 *
 * Thread: call from the main thread (including [tick]).
 */
class HoldToTalk(
    private val clock: () -> Long,
    private val maxMs: Long = 60_000,
    private val minMs: Long = 500,
) {
    sealed interface State {
        data object Idle : State
        /**
         * [live] and [cancelArmed] describe what is on screen. [ended] means the recognizer has
         * already finished before the button is let go. The button is still this gesture's, but
         * there is nothing more to listen to.
         */
        data class Listening(
            val stable: String,
            val tail: String,
            val level: Float,
            val elapsedMs: Long,
            val cancelArmed: Boolean,
            val live: Boolean,
            val ended: Boolean = false,
        ) : State
        data object Converting : State
        data class Done(val text: String) : State
        data class Problem(val why: SpeechFailure?) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var session: SpeechSession? = null
    private var startedAt = 0L
    private var released = false

    /** The recognizer's verdict, held back until the button is let go. */
    private var pending: State? = null

    /** Call on pointer-down. [session] is created by the caller with the chosen mode. */
    fun press(session: SpeechSession) {
        // A press while an earlier session is still held cancels that session before it is
        // replaced, so only one session is ever live.
        this.session?.cancel()
        this.session = session
        startedAt = clock()
        released = false
        pending = null
        _state.value = State.Listening("", "", 0f, 0L, cancelArmed = false, live = session.live)
    }

    /**
     * Pointer-move. Cancel is armed while the finger is more than [thresholdPx] above where it
     * started.
     */
    fun drag(upPx: Float, thresholdPx: Float) = armCancel(upPx > thresholdPx)

    /**
     * Arm or release the cancel prompt. Called by [drag] and directly.
     * No-op unless currently [State.Listening]. Once released, calls are ignored so in-flight
     * moves do not win after the finger comes up.
     */
    fun armCancel(armed: Boolean) {
        val cur = _state.value as? State.Listening ?: return
        if (released) return
        if (armed != cur.cancelArmed) {
            _state.value = cur.copy(cancelArmed = armed)
        }
    }

    /** Pointer-up. */
    fun release() {
        val s = _state.value as? State.Listening ?: return
        if (released) return
        val end = pending
        val sess = session
        if (sess == null && end == null) return

        // Cancel is checked first, so it discards even a result already held in pending, and it
        // beats the short-tap rule.
        if (s.cancelArmed) {
            sess?.cancel()
            session = null
            pending = null
            _state.value = State.Idle
            return
        }
        // This runs before the held-result check, so a tap shorter than minMs ends in
        // Problem(null) even if the recognizer has already produced text.
        if (clock() - startedAt < minMs) {
            // Too short to be speech; treat as an accidental tap.
            sess?.cancel()
            session = null
            pending = null
            _state.value = State.Problem(null)
            return
        }
        // When the engine already stopped on its own, there is nothing left to wait for.
        // Show the held result now.
        if (end != null) {
            pending = null
            _state.value = end
            return
        }
        if (sess != null) {
            // Set before sess.release() so a Final or Failed arriving afterwards skips the hold
            // branch and replaces the state directly, and later drags and ticks are ignored.
            released = true
            sess.release()
            // In live mode the state stays Listening until Final or Failed arrives.
            if (s.live) {
                // The bar already shows the live text; no converting step.
                return
            }
            _state.value = State.Converting
        }
    }

    fun tick() {
        val s = _state.value as? State.Listening ?: return
        // After release, or once nothing is active or held, the timer stops driving the state.
        if (released || (session == null && pending == null)) return
        val elapsed = clock() - startedAt
        // With startedAt 1000, maxMs 60000 and clock 61000, elapsed is 60000: the shown time is
        // clamped to maxMs, and release() still honours an armed cancel or a short press.
        if (elapsed >= maxMs) {
            _state.value = s.copy(elapsedMs = maxMs)
            release()
            return
        }
        if (elapsed != s.elapsedMs) _state.value = s.copy(elapsedMs = elapsed)
    }

    fun onEvent(e: SpeechEvent) {
        if (session == null) return
        val s = _state.value
        when (e) {
            is SpeechEvent.Partial -> if (s is State.Listening) {
                _state.value = s.copy(stable = e.stable, tail = e.tail)
            }
            is SpeechEvent.Level -> if (s is State.Listening) {
                _state.value = s.copy(level = e.value)
            }
            // Leaving Listening here means a later release or armCancel does nothing, so from this
            // point the gesture can no longer be cancelled.
            SpeechEvent.Converting -> _state.value = State.Converting
            is SpeechEvent.Final -> {
                // Cleared first so that any event after the verdict is dropped by the guard above.
                session = null
                val text = e.text.trim()
                // A blank or whitespace-only transcript ends the same way as an accidental tap.
                val next = if (text.isEmpty()) State.Problem(null) else State.Done(text)
                if (!released && s is State.Listening) {
                    // The utterance ended before the button came up. Keep the finger's gesture
                    // waiting for release; the button is still ours.
                    pending = next
                    _state.value = s.copy(stable = text, tail = "", level = 0f, ended = true)
                } else {
                    _state.value = next
                }
            }
            is SpeechEvent.Failed -> {
                session = null
                val next = State.Problem(e.why)
                // Unlike Final, a failure is held only while cancel is armed; otherwise it leaves
                // Listening at once and the later release does nothing.
                if (!released && s is State.Listening && s.cancelArmed) {
                    // Same contract as Final: if the user already chose cancel, do not surface an
                    // error before they lift the finger.
                    pending = next
                    _state.value = s.copy(level = 0f, ended = true)
                } else {
                    _state.value = next
                }
            }
        }
    }

    /**
     * Call when the overlay is torn down. Cancels any active session, drops a held result, clears
     * state, and ignores further [onEvent] calls until a new [press]. Safe to call more than once.
     */
    fun dispose() {
        session?.cancel()
        session = null
        released = false
        pending = null
        _state.value = State.Idle
    }

    /**
     * Clear a Done or Problem result back to Idle. Active gesture states ([State.Listening],
     * [State.Converting]) and Idle are no-ops — callers should let [release] / [dispose] end the
     * gesture. The HoldToTalk instance stays usable for the next gesture.
     */
    fun reset() {
        when (_state.value) {
            is State.Done, is State.Problem -> _state.value = State.Idle
            else -> {}
        }
    }

    companion object {
        /**
         * Join a fresh transcript onto the text already in the box, adding a space unless the
         * existing text ends in whitespace or both sides of the seam are CJK characters.
         */
        fun join(existing: String, spoken: String): String = when {
            // For example, ("ok", "go") gives "ok go", while ("ok\n", "go") gives "ok\ngo" with no
            // extra space.
            existing.isEmpty() -> spoken
            spoken.isEmpty() -> existing
            existing.last().isWhitespace() -> existing + spoken
            // CJK text is written without spaces between characters.
            existing.last().isCjk() && spoken.first().isCjk() -> existing + spoken
            else -> "$existing $spoken"
        }

        /** Covers Chinese, Bopomofo, Japanese kana, Korean and CJK punctuation/fullwidth forms. */
        private fun Char.isCjk(): Boolean =
            Character.UnicodeBlock.of(this).let {
                // Both block checks also cover punctuation and fullwidth forms, so no space is
                // added after a fullwidth mark either.
                it == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                    it == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
            } || when (Character.UnicodeScript.of(code)) {
                Character.UnicodeScript.HAN,
                Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA,
                Character.UnicodeScript.HANGUL,
                Character.UnicodeScript.BOPOMOFO,
                -> true
                else -> false
            }
    }
}
