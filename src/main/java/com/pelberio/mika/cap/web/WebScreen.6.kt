package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.mouseWheel
import com.pelberio.mika.core.uistate.ActionResult
import kotlin.math.min

class WebScreen : WebPort {
    companion object {
        private const val SWIPE_MS = 300L
        private val STALE = ActionResult.Failed("stale_element", "snapshot stale — re-call get_screen")
    }

    // Thrown when an input was sent but its outcome cannot be confirmed.
    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        return verified(tab) {
            input(tab).swipe(x1, y1, x2, y2, durationMs)
            true
        }
    }

    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        val script = script(tab)
        val (w, h) = viewSize(tab)
        val target: Target? = if (ref != null && snapshotId != null) {
            // Both ref and snapshotId are needed to aim at an element; an unresolvable ref fails
            // as stale rather than falling back to the screen.
            resolve(tab, ref, snapshotId) ?: return STALE
        } else null

        // Pointer position in pixels and scroll distance: the target's own box when scrolling it, else the
        // screen centre.
        val x: Int
        val y: Int
        val dist: Int
        // With no target on a view 2000 px tall, the pointer sits at the centre and dist is 800. A
        // target box 500 design units tall gives 500*1999/999 = 1000, then 600, kept between 40
        // and h/2.
        if (target == null) {
            x = w / 2
            y = h / 2
            dist = h * 4 / 10
        } else {
            val p = if (target.devtools) {
                target.point ?: return STALE
            } else {
                val c = script.centerOf(target.ref, target.key) ?: return STALE
                px(c.first, target.scale) to px(c.second, target.scale)
            }
            x = p.first
            y = p.second
            // Element bounds are in design space (0..999); convert the box height to pixels.
            dist = min(
                (target.element.bounds[3] - target.element.bounds[1]) * (h - 1) / 999 * 6 / 10,
                h / 2,
            ).coerceAtLeast(40)
        }

        val scrollRef = target?.ref
        val scrollKey = target?.key ?: "default"
        val before = script.scrollState(scrollRef, scrollKey)
        val dy = if (down) dist else -dist
        // Real CDP wheel first, where the tab supports it.
        var scrolled = false
        if (wheelable(tab)) {
            scrolled = try {
                cdp(tab, "wheel") { track ->
                    val s = track.cssScale(tab)
                    // CDP takes CSS pixels, so both the point and the wheel delta are divided by
                    // the scale.
                    mouseWheel(track, CdpGeometry.toCss(x, s), CdpGeometry.toCss(y, s), dy.toDouble() / s)
                }
            } catch (_: InputUncertain) {
                // The wheel's outcome is unknown; count it as done rather than risk scrolling twice.
                true
            }
        }
        // Also taken when the wheel call returns false.
        if (!scrolled) {
            // No wheel: drag against the scroll direction instead.
            val x1 = if (down) y + dist / 2 else y - dist / 2
            val x2 = if (down) y - dist / 2 else y + dist / 2
            input(tab).swipe(x, x1, x, x2, SWIPE_MS)
        }
        // Waits for the page to settle, at most 2 s, so the second reading includes the whole
        // scroll.
        awaitQuiet(tab, quietMs = 300, capMs = 2000)
        val moved = before != script.scrollState(scrollRef, scrollKey)
        return ActionResult.Ok(
            moved,
            relocated = target?.relocatedTo != null,
            relocatedTo = target?.relocatedTo,
        )
    }
}
