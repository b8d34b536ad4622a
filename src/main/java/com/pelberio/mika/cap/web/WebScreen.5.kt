package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.uistate.ActionResult
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// This file is an excerpt of the WebScreen class, part 5 of 21. It holds the tap and
// double-tap handling: the reach and ready results, the native double-tap sequence,
// and the overrides that resolve a target and then click or tap it. Members declared
// in other parts and used here:
//   @Synchronized fun input(tab: WebTab): WebInput
//   private fun ready(): Ready
//   private suspend fun resolve(tab: WebTab, ref: String, snapshotId: String): Target?
//   private suspend fun reachable(tab: WebTab, target: Target): Reach
//   suspend fun verified(tab: WebTab, relocatedTo: String? = null, <second String?> = null, act: suspend () -> Boolean): ActionResult
//   suspend fun cdp(tab: WebTab, what: String, block: suspend (InputTrack) -> Unit): Boolean
//   internal suspend fun InputTrack.cssScale(tab: WebTab): Double
//   private suspend fun click(tab: WebTab, point: Reach.Point)
//   private class Target
//   STALE: ActionResult.Failed (companion object)
class WebScreen : WebPort {

    /** 达成结果：真结果 [Blocked]，或是可点的 [Point]（CSS 与屏幕坐标）。 */
    private sealed interface Reach {
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

    /** 就绪结果：失败结果 [Fail]，或是可用的标签页 [Tab]。 */
    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready
        class Tab(val tab: WebTab) : Ready
    }

    override suspend fun tapRef(ref: String, snapshotId: String): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Tab -> r.tab
            is Ready.Fail -> return r.result
        }
        // A ref that no longer resolves for this snapshot fails as STALE before any reach check or
        // input is sent.
        val target = resolve(tab, ref, snapshotId) ?: return STALE
        val reach = when (val r = reachable(tab, target)) {
            is Reach.Blocked -> return r.result
            is Reach.Point -> r
        }
        return verified(tab, target.relocatedTo) {
            click(tab, reach)
            // The act always returns true. A failed CDP dispatch falls back rather than being
            // reported, so the outcome rests on verified.
            true
        }
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Tab -> r.tab
            is Ready.Fail -> return r.result
        }
        return verified(tab) {
            // CDP 点击优先；派发失败时用原生轻触兜底。
            // x and y are view pixels: the CDP click takes them in CSS pixels, the native tap as they are.
            val clicked = cdp(tab, "click") { track ->
                val s = track.cssScale(tab)
                track.click(CdpGeometry.toCss(x, s).roundToInt(), CdpGeometry.toCss(y, s).roundToInt())
            }
            if (!clicked) input(tab).tap(x, y)
            true
        }
    }

    override suspend fun doubleTapRef(ref: String, snapshotId: String): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Tab -> r.tab
            is Ready.Fail -> return r.result
        }
        val target = resolve(tab, ref, snapshotId) ?: return STALE
        val reach = when (val r = reachable(tab, target)) {
            is Reach.Blocked -> return r.result
            is Reach.Point -> r
        }
        return verified(tab, target.relocatedTo) {
            // CDP 双击优先；派发失败时用原生两次轻触兜底。
            if (!cdp(tab, "double click") { track -> track.doubleClick(reach.cssX, reach.cssY) }) {
                // The fallback uses the screen coordinates x and y, while the CDP double click
                // above uses cssX and cssY.
                nativeDoubleTap(tab, reach.x, reach.y)
            }
            true
        }
    }

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Tab -> r.tab
            is Ready.Fail -> return r.result
        }
        return verified(tab) {
            // CDP 双击优先；派发失败时用原生两次轻触兜底。
            val clicked = cdp(tab, "double click") { track ->
                val s = track.cssScale(tab)
                track.doubleClick(CdpGeometry.toCss(x, s).roundToInt(), CdpGeometry.toCss(y, s).roundToInt())
            }
            if (!clicked) nativeDoubleTap(tab, x, y)
            true
        }
    }

    /** 原生屏幕手势做双击：同一坐标两次轻触，间隔 120 毫秒；CDP 派发失败时的兜底。 */
    private suspend fun nativeDoubleTap(tab: WebTab, x: Int, y: Int) {
        input(tab).tap(x, y)
        // delay suspends the coroutine instead of blocking the thread between the two taps.
        delay(120)
        input(tab).tap(x, y)
    }
}
