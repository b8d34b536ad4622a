package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.UiElement
import kotlin.math.roundToInt

/**
 * Per-tab screen access: locating page elements, checking that they can be
 * touched, and moving input focus onto editable fields.
 */
class WebScreen : WebPort {
 private companion object {
  /** Returned when a target can no longer be found on the page. */
  private val STALE = ActionResult.Failed("element_not_found", "The screen has moved on.")
 }

 /** Outcome of trying to put input focus on a field. */
 private sealed interface Focus {
  class Fail(val result: ActionResult) : Focus

  class Ok(val target: Target?) : Focus {
   val relocatedTo: String?
    get() = target?.relocatedTo
  }
 }

 /** Whether a target can be tapped: a screen point, or the reason it cannot. */
 private sealed interface Reach {
  class Blocked(val result: ActionResult) : Reach

  /** [x]/[y] are screen pixels, [cssX]/[cssY] the same point in CSS pixels. */
  class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
 }

 /**
  * Resolves [ref] through its DevTools anchor. The screen point is only kept when it
  * lies inside the view; null when the anchor, the session or the element is missing.
  */
 private suspend fun devtoolsTarget(
  tab: WebTab,
  snap: Snap,
  ref: String,
  key: String?,
  element: UiElement,
  relocatedTo: String?
 ): Target? {
  val anchor = snap.anchors[ref] ?: return null
  val session = tab.devtools.session(tab) ?: return null
  val placed = ElementProbe(session).locate(anchor) ?: return null
  val (viewW, viewH) = viewSize(tab)
  // Anchor coordinates are CSS pixels; scaling gives screen pixels, e.g. 120.4 × 2.5 = 301.
  val x = (placed.x * snap.scale).roundToInt()
  val y = (placed.y * snap.scale).roundToInt()
  val point = x to y
  // Half-open bounds: x equal to viewW is already outside. A point outside the view stays null,
  // which reachable reports as offscreen.
  val onScreen = if (x >= 0 && x < viewW && y >= 0 && y < viewH) point else null
  // A null onTop is not counted as covered; only an explicit false is.
  return Target(
   key,
   "devtools:${anchor.backendId}",
   element,
   relocatedTo,
   snap.scale,
   true,
   onScreen,
   placed.onTop == false,
   placed.x.roundToInt() to placed.y.roundToInt()
  )
 }

 private suspend fun reachable(tab: WebTab, t: Target): Reach {
  if (t.devtools) {
   // DevTools targets skip the script hit test and rely on the point and cover flag captured when
   // resolved.
   return if (t.point != null && t.cssPoint != null) {
    if (t.covered) {
     Reach.Blocked(ActionResult.Failed("obscured"))
    } else {
     Reach.Point(t.point.first, t.point.second, t.cssPoint.first, t.cssPoint.second)
    }
   } else {
    Reach.Blocked(ActionResult.Failed("offscreen"))
   }
  }
  return when (val hit = script(tab).hitTest(t.ref, t.key)) {
   is HitResult.Hit -> Reach.Point(px(hit.x, t.scale), px(hit.y, t.scale), hit.x, hit.y)
   is HitResult.Obscured -> {
    // A blank covering name yields no message.
    val message = hit.byName.ifBlank { null }?.let { "Covered by \u300c$it\u300d." }
    Reach.Blocked(ActionResult.Failed("obscured", message))
   }
   HitResult.Offscreen -> Reach.Blocked(ActionResult.Failed("offscreen"))
   HitResult.Gone -> Reach.Blocked(STALE)
  }
 }

 /**
  * Makes the field [ref] the active element, clicking it up to twice when it is not
  * already focused. Without a ref there is nothing to focus and the result is Ok.
  */
 private suspend fun focusField(tab: WebTab, ref: String?, snapshotId: String?): Focus {
  if (ref == null || snapshotId == null) return Focus.Ok(null)
  val target = resolve(tab, ref, snapshotId) ?: return Focus.Fail(STALE)
  val script = script(tab)
  // Checked before any click, so a non-field is never clicked.
  if (script.fieldValue(target.ref, target.key) is FieldValue.NotAField) {
   return Focus.Fail(ActionResult.Failed("not_editable"))
  }
  // A click may not move focus at once, so there are at most two click-and-settle rounds before
  // the final check.
  repeat(2) {
   // This return leaves focusField, not just the current round.
   if (script.isActive(target.ref, target.key)) return Focus.Ok(target)
   val point = when (val reach = reachable(tab, target)) {
    is Reach.Blocked -> return Focus.Fail(reach.result)
    is Reach.Point -> reach
   }
   click(tab, point)
   awaitQuiet(tab, 150L, 800L)
  }
  return if (script.isActive(target.ref, target.key)) {
   Focus.Ok(target)
  } else {
   Focus.Fail(ActionResult.Failed("focus_moved"))
  }
 }

 /** True when no target was focused, or the focused target is still the active element. */
 private suspend fun stillFocused(tab: WebTab, target: Target?): Boolean {
  // A null target means nothing was focused, so there is no focus to lose.
  if (target != null) {
   return script(tab).isActive(target.ref, target.key)
  }
  return true
 }
}
