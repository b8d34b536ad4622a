package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.wheelInPlace
import com.pelberio.mika.core.uistate.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

// WebScreen: the idle scroll, back and history navigation, key presses and hover.
// The members below are declared elsewhere in the class:
//   private val ALLOWED_KEYS: Set<Int>
//   fun script(tab: WebTab): PageScript
//   fun input(tab: WebTab): WebInput
//   private fun ready(): Ready
//   fun borrowed(tab: WebTab): Boolean
//   private suspend fun verified(tab: WebTab, relocatedTo: String?, failure: String?, action: suspend () -> Boolean): ActionResult
//   private fun devtools(tab: WebTab): CdpSession?
//   suspend fun cdp(tab: WebTab, what: String, block: suspend (InputTrack) -> Unit): Boolean
//   private suspend fun wheelable(tab: WebTab): Boolean
//   suspend fun InputTrack.cssScale(tab: WebTab): Double
//   private suspend fun cssPoint(tab: WebTab, at: WebPoint): Spot
//   private suspend fun viewSize(tab: WebTab): Pair<Int, Int>
class WebScreen(
) : WebPort {

    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    private sealed interface Spot {
        class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot
        class Fail(val result: ActionResult) : Spot
    }

    // Scrolls by a fraction of the view height with a wheel event, falling back to a swipe.
    override suspend fun idleScroll(fraction: Double): Boolean {
        val tab = (ready() as? Ready.Tab)?.tab ?: return false
        if (borrowed(tab)) return false
        val shown = withContext(Dispatchers.Main) { idleScrollShown(tab) }
        if (!shown) return false
        // Returns false unless fieldValue(null) reports NotAField.
        if (script(tab).fieldValue(null) !is FieldValue.NotAField) return false
        val size = viewSize(tab)
        val view = size.second
        // Only the magnitude of fraction sets the distance; its sign only picks the direction.
        val px = (view * abs(fraction)).roundToInt()
        // A zero or tiny fraction rounds below one pixel and counts as no scroll.
        if (px < 1) return false
        val down = fraction > 0.0
        // An InputUncertain wheel counts as sent, so the swipe fallback does not run and cannot
        // scroll the page a second time.
        val wheeled = wheelable(tab) && try {
            cdp(tab, "idle wheel") { track ->
                val scale = track.cssScale(tab)
                val x = CdpGeometry.toCss(size.first / 2, scale)
                val y = CdpGeometry.toCss(view / 2, scale)
                // Device pixels become CSS pixels, and the sign sets direction: view 2000,
                // fraction 0.5 and scale 2.0 give px 1000 and a delta of 500.
                val delta = (if (down) px else -px) / scale
                track.wheelInPlace(x, y, delta)
            }
        } catch (_: InputUncertain) {
            true
        }
        if (!wheeled) {
            val input = this.input(tab)
            // Scrolling down drags the finger upward around the centre: view 2000 and px 1000
            // swipe from 1500 to 500.
            val from = view / 2 + if (down) px / 2 else -(px / 2)
            val to = view / 2 + if (down) -(px / 2) else px / 2
            input.swipe(size.first / 2, from, size.first / 2, to, durationMs = 450L)
        }
        return true
    }

    override suspend fun back(): ActionResult = historyBack()

    override suspend fun historyBack(): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        // The history check runs on the main thread.
        val canBack = withContext(Dispatchers.Main) { historyBackShown(tab) }
        if (!canBack) return ActionResult.Failed("no_history")
        return verified(tab) { historyBackVerify(tab) }
    }

    // Only keys in ALLOWED_KEYS are sent to the page.
    override suspend fun pressKey(keyCode: Int): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        // A ready failure is returned before a disallowed key is reported.
        if (keyCode !in ALLOWED_KEYS) return ActionResult.Failed("key_not_allowed")
        return verified(tab) { pressKeyAction(keyCode, tab) }
    }

    // Hover moves the mouse through a CDP session, so it needs devtools.
    override suspend fun hover(at: WebPoint): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        // Checked before touching the page.
        if (devtools(tab) == null) return ActionResult.Failed("devtools_unavailable")
        val spot = when (val p = cssPoint(tab, at)) {
            is Spot.Fail -> return p.result
            is Spot.At -> p
        }
        // devtools_unavailable is passed to verified as the failure reason for this action.
        return verified(tab, relocatedTo = spot.relocatedTo, failure = "devtools_unavailable") {
            cdp(tab, "hover") { track -> track.hoverPoint(spot.x, spot.y) }
        }
    }

}
