package com.pelberio.mika.cap.web

import android.os.SystemClock
import android.util.Log
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpTimeoutException
import com.pelberio.mika.core.cap.web.cdp.InputOutcome
import com.pelberio.mika.core.cap.web.cdp.InputPacing
import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.input
import com.pelberio.mika.core.cap.web.cdp.viewportCssWidth
import com.pelberio.mika.core.uistate.ActionResult
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WebScreen(
    private val pacing: InputPacing = InputPacing.DEFAULT,
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) : WebPort {

    // Tabs whose devtools input timed out, with the session that timed out:
    // devtools input is skipped for the tab while that session is current.
    private val inputStuck = WeakHashMap<WebTab, CdpSession>()

    /**
     * Waits until the tab is no longer loading and its mutation count and URL
     * have held still for [quietMs], for at most about [capMs]. Returns true
     * when the page went quiet or a dialog is showing, false when the page
     * crashed or the cap ran out first.
     */
    private suspend fun awaitQuiet(tab: WebTab, quietMs: Long, capMs: Long): Boolean {
        // A pending dialog counts as settled.
        if (tab.dialogs.current != null) return true
        val script = script(tab)
        val deadline = clock() + capMs
        var lastMutations = script.mutationCount()
        var lastUrl = url(tab)
        var stableSince = clock()
        while (true) {
            // The first check comes one poll interval in, so even an already quiet page waits at
            // least 100 ms.
            delay(QUIET_POLL_INTERVAL_MS)
            // Re-read the flags after the delay: the page may have crashed or
            // opened a dialog while we slept.
            if (tab.crashed) return false
            if (tab.dialogs.current != null) return true
            val nowMutations = script.mutationCount()
            val nowUrl = url(tab)
            val now = clock()
            if (nowMutations != lastMutations || nowUrl != lastUrl) {
                lastMutations = nowMutations
                lastUrl = nowUrl
                // Any change in mutations or URL restarts the quiet window; with quietMs 500 and
                // 100 ms polls, five unchanged polls after the last change are needed.
                stableSince = now
            }
            // The quiet check runs before the deadline check, so a page that settles on the final
            // poll still counts as quiet.
            if (!tab.loading && now - stableSince >= quietMs) return true
            // The deadline is only checked after a poll, so the wait can run past capMs by about
            // one interval.
            if (now >= deadline) return false
        }
    }

    /**
     * The live devtools session for this tab, or null when it is unavailable,
     * its session has closed, or input on that session has timed out before
     * (see [inputStuck]); gestures then fall back to native input.
     */
    private fun devtools(tab: WebTab): CdpSession? {
        // Any failure to obtain a session is treated as no devtools, not as an error.
        val session = runCatching { tab.devtools.session(tab) }.getOrNull()
            ?.takeUnless { it.closed.value }
            ?: return null
        return synchronized(inputStuck) {
            // Only the session that timed out is blocked; once the tab has a different session,
            // devtools input is tried again.
            session.takeIf { inputStuck[tab] != it }
        }
    }

    /**
     * Runs one devtools input step, spending at most [CDP_INPUT_MS]. Returns
     * true when it was delivered; false when there is no devtools session or
     * nothing was sent, so native input should be used instead. When the input
     * failed after events were already sent, throws [InputUncertain] instead of
     * falling back, so the gesture is not repeated.
     */
    internal suspend fun cdp(tab: WebTab, what: String, block: suspend InputTrack.() -> Unit): Boolean {
        val session = devtools(tab) ?: return false
        return when (val outcome = session.input(CDP_INPUT_MS, pacing, block)) {
            is InputOutcome.Done -> true
            is InputOutcome.NotSent -> {
                markInputStuck(tab, session, outcome.error)
                Log.w(TAG, "devtools $what not sent, using native input", outcome.error)
                false
            }
            is InputOutcome.Uncertain -> {
                markInputStuck(tab, session, outcome.error)
                Log.w(TAG, "devtools $what failed after sending input; not retrying", outcome.error)
                // Throwing instead of returning false keeps callers from repeating an input that
                // may already have reached the page.
                throw InputUncertain()
            }
        }
    }

    /** Marks the tab's session as stuck when the input failed with a timeout. */
    private fun markInputStuck(tab: WebTab, session: CdpSession, error: Throwable) {
        // Only timeouts mark the session; other errors leave it usable for the next gesture.
        if (error is CdpTimeoutException) synchronized(inputStuck) { inputStuck[tab] = session }
    }

    /** Whether wheel input can scroll this tab; never on a mobile-emulated one. */
    private suspend fun wheelable(tab: WebTab): Boolean {
        if (tab.devtools.isMobile(tab)) return false
        return withContext(Dispatchers.Main) {
            // A null script result counts as not wheelable.
            script(tab).runOrNull("return location.protocol === 'file:'") == "true"
        }
    }

    private suspend fun click(tab: WebTab, p: Reach.Point) {
        if (cdp(tab, "click") {
                val lastX = p.cssX.toDouble()
                val lastY = p.cssY.toDouble()
                // Devtools mouse events take CSS px, unlike the native tap below, which takes
                // buffer px.
                mouseMove(lastX, lastY)
                mouseDown()
                mouseUp()
            }) return
        // No devtools delivery: fall back to a native tap at buffer px.
        input(tab).tap(p.x, p.y)
    }

    /**
     * Scale between buffer px and CSS px for this tab, from the view's buffer
     * width and the page's CSS viewport width.
     */
    internal suspend fun InputTrack.cssScale(tab: WebTab): Double {
        val bufferW = viewSize(tab).first
        val cssW = viewportCssWidth()
        return CdpGeometry.scale(bufferW, cssW)
    }

    sealed interface Reach {
        class Blocked(val result: ActionResult) : Reach

        /** On-screen target at buffer px (x, y), its CSS px (cssX, cssY). */
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
    }

    private class InputUncertain : Exception()

    companion object {
        private const val TAG = "MikaWebScreen"
        private const val QUIET_POLL_INTERVAL_MS = 100L
        private const val CDP_INPUT_MS = 3_000L
    }
}
