/*
 * WebScreen serves a WebPort for browser tabs. It turns a requested point, either an element ref
 * from a snapshot or raw view coordinates, into a CSS-pixel spot to act on, and it reads page
 * facts such as URL, title and view size on the main dispatcher. The sealed types Spot, Reach,
 * Focus and Ready each carry either a usable value or an ActionResult failure, so a failed step
 * can be passed back as the action's result. Snap keeps a captured snapshot with its scale and ref
 * mappings, and Target describes one resolved element.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.InputOutcome
import com.pelberio.mika.core.cap.web.cdp.input
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ElementLocator
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebScreen : WebPort {

    private var counter = 0

    /**
     * A ref yields STALE when resolve finds nothing for it. Otherwise the spot takes its
     * coordinates from the reachable point's CSS fields and keeps the target's relocatedTo.
     */
    private suspend fun cssPoint(tab: WebTab, at: WebPoint): Spot = when (at) {
        is WebPoint.Ref -> {
            val target = resolve(tab, at.ref, at.snapshotId) ?: return Spot.Fail(STALE)
            when (val reach = reachable(tab, target)) {
                is Reach.Point -> Spot.At(reach.cssX.toDouble(), reach.cssY.toDouble(), target.relocatedTo)
                is Reach.Blocked -> Spot.Fail(reach.result)
            }
        }

        is WebPoint.Xy -> {
            // View pixels → CSS pixels, at the scale read back over devtools.
            val session = devtools(tab)
            val outcome = session?.input(3000L) { track -> track.cssScale(tab) }
            // A missing session, or any outcome other than Done within the 3000 ms budget, leaves
            // scale null, which gives devtools_unavailable.
            val scale = (outcome as? InputOutcome.Done<Double>)?.value
            if (scale != null) Spot.At(CdpGeometry.toCss(at.x, scale), CdpGeometry.toCss(at.y, scale), null)
            else Spot.Fail(ActionResult.Failed("devtools_unavailable"))
        }
    }

    /**
     * The view is read only on Dispatchers.Main, so each of these page reads suspends the caller
     * until the main thread answers.
     */
    private suspend fun url(tab: WebTab): String? = withContext(Dispatchers.Main) { tab.view.url }

    private suspend fun title(tab: WebTab): String? = withContext(Dispatchers.Main) { tab.view.title }

    /**
     * A view that has not been laid out reports zero size, so the size falls back to
     * signal.size(). With a 0×0 view and a 1080×1920 signal, the result is 1080 to 1920. If both
     * sizes are non-positive, the result is null.
     */
    private suspend fun viewSize(tab: WebTab): Pair<Int, Int>? = withContext(Dispatchers.Main) {
        val w = tab.view.width
        val h = tab.view.height
        if (w > 0 && h > 0) w to h
        else signal.size().takeIf { it.x > 0 && it.y > 0 }?.let { it.x to it.y }
    }

    /**
     * Synchronized so that concurrent callers never receive the same id. The first call returns 1.
     */
    @Synchronized
    private fun nextId(): Int = ++counter

    /** CSS px → bitmap px. */
    private fun px(css: Int, scale: Double): Int = (css * scale).roundToInt()

    private companion object {
        // Matches any run of whitespace, including tabs and newlines.
        private val BLANK = Regex("\\s+")

        /** Collapses runs of whitespace to one space and trims the ends. */
        fun collapse(s: String): String = BLANK.replace(s, " ").trim()
    }

    private sealed interface Focus {
        /**
         * relocatedTo is null both when there is no target and when the target was not relocated.
         */
        class Ok(val target: Target?) : Focus { val relocatedTo get() = target?.relocatedTo }
        class Fail(val result: ActionResult) : Focus
    }

    private class InputUncertain : Exception()

    data class KeepMark(val tabId: String, val reason: String)

    /** What a screen state concretely is, as far as one probe can tell. */
    private data class PageState(val url: String?, val mutations: Long, val fingerprint: Int)

    /** Where an element can be pressed, or why it cannot. */
    private sealed interface Reach {
        /**
         * cssPoint reads only cssX and cssY, so a ref and an Xy input both end as CSS coordinates.
         */
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    private class Snap(
        val id: String,
        val tab: WebTab,
        val key: String?,
        val snapshot: ScreenSnapshot,
        val locators: List<ElementLocator>,
        /** CSS px → bitmap px. */
        val scale: Double,
        val mutations: Long,
        /** Snap ref → page ref. Null means they are the same thing. */
        val pageRefs: Map<String, String>? = null,
        val backendIds: Map<String, Int> = emptyMap(),
        val anchors: Map<String, ElementProbe.Anchor> = emptyMap(),
    ) {
        /**
         * When pageRefs is present, a ref that is missing from the map gives null instead of
         * passing through unchanged.
         */
        fun pageRef(ref: String): String? = if (pageRefs == null) ref else pageRefs[ref]
    }

    private sealed interface Spot {
        class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot
        class Fail(val result: ActionResult) : Spot
    }

    private class Target(
        val key: String,
        val ref: String,
        val element: UiElement,
        val relocatedTo: String?,
        val scale: Double,
        val devtools: Boolean = false,
        val point: Pair<Int, Int>? = null,
        val covered: Boolean = false,
        /** Same place in CSS px. */
        val cssPoint: Pair<Int, Int>? = null,
    )
}
