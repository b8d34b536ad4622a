/*
 * Performs drag and select gestures in a browser tab over the DevTools protocol. Each public
 * method gets a tab from ready(), returns "devtools_unavailable" when devtools(tab) is null, turns
 * its targets into CSS coordinates with cssPoint, and runs the gesture inside verified and cdp.
 * The verified result is then refined: drag adds a hint when the page's own drag and drop took the
 * gesture, and selectOption maps the SelectOutcome captured during the gesture onto a failure or
 * an enriched Ok.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.SelectOutcome
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Verification
import kotlinx.serialization.json.JsonPrimitive

class WebScreen : WebPort {
    /**
     * A resolved point: either CSS coordinates plus an optional relocatedTo value that is
     * forwarded to verified, or the failure to return as is.
     */
    sealed interface Spot {
        data class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot
        data class Fail(val result: ActionResult) : Spot
    }

    /** Either the tab to act on or the failure to report. */
    private sealed interface Ready {
        data class Tab(val tab: WebTab) : Ready
        data class Fail(val result: ActionResult) : Ready
    }

    override suspend fun drag(
        from: WebPoint,
        to: WebPoint,
        steps: Int,
    ): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        if (devtools(tab) == null) return ActionResult.Failed("devtools_unavailable")

        // Check the target first, then resolve both ends.
        val focalResolvable = cssPoint(tab, to)
        if (focalResolvable is Spot.Fail) return focalResolvable.result
        val start = when (val spot = cssPoint(tab, from)) {
            is Spot.Fail -> return spot.result
            is Spot.At -> spot
        }
        val focal = when (val spot = cssPoint(tab, to)) {
            is Spot.Fail -> return spot.result
            is Spot.At -> spot
        }
        // Set only inside the cdp block from the return value of WebDrag.dispatch, so it stays
        // false if that block never runs.
        var hintDraggable = false
        // relocatedTo prefers the start point's value and falls back to the target's; with start
        // null and target "b", verified gets "b".
        val result = verified(
            tab,
            relocatedTo = start.relocatedTo ?: focal.relocatedTo,
            failure = "devtools_unavailable",
        ) {
            cdp(
                tab,
                "drag",
            ) {
                hintDraggable = WebDrag.dispatch(it, start, focal, steps)
            }
        }
        // When the page's own drag and drop handled the gesture, say so in the hint.
        return if (hintDraggable && result is ActionResult.Ok) {
            // With no earlier hint only the new sentence remains; otherwise the two are joined
            // with one space.
            result.copy(hint = listOfNotNull(result.hint, "Dropped with the page's own drag and drop.").joinToString(" "))
        } else {
            result
        }
    }

    override suspend fun selectOption(
        ref: String,
        snapshotId: String,
        option: String,
    ): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        if (devtools(tab) == null) return ActionResult.Failed("devtools_unavailable")
        val at = when (val spot = cssPoint(tab, WebPoint.Ref(ref, snapshotId))) {
            is Spot.Fail -> return spot.result
            is Spot.At -> spot
        }
        var outcome: SelectOutcome? = null
        val result = verified(tab, at.relocatedTo, "devtools_unavailable") {
            cdp(tab, "select") { out ->
                out.cdp.locate(at.x, at.y) { outcome = WebSelect.choose(it, option) }
                // Waiting for a fresh document happens only after an actual selection, not on any
                // failed outcome.
                if (outcome is SelectOutcome.Selected) awaitFreshDocument()
            }
        }
        // For NoSuchOption at most 30 options are listed, JSON-quoted; with 42 options, 30 are
        // shown followed by " and 12 more."
        return when (val chosen = outcome) {
            null -> result // Nothing was chosen; keep the verified result.
            SelectOutcome.NotASelect -> ActionResult.Failed("not_a_select")
            SelectOutcome.Disabled -> ActionResult.Failed("select_disabled")
            is SelectOutcome.OptionDisabled -> ActionResult.Failed(
                "option_disabled",
                JsonPrimitive(chosen.text).toString(),
            )
            is SelectOutcome.NoSuchOption -> ActionResult.Failed(
                "no_such_option",
                "Options: ${chosen.available.take(30).joinToString { JsonPrimitive(it).toString() }}" +
                    if (chosen.available.size > 30) " and ${chosen.available.size - 30} more." else ".",
            )
            is SelectOutcome.NotApplied -> ActionResult.Failed("select_not_applied")
            is SelectOutcome.Selected -> if (result is ActionResult.Ok) {
                val note = buildString {
                    append("Selected ${JsonPrimitive(chosen.text)} (option text comes from the page).")
                    if (!chosen.changed) append(" It was already selected.")
                    if (chosen.byScript) {
                        append(" The arrow keys did not change it, so it was set by script; check that the page reacted.")
                    }
                }
                // changed is true if either the verified result or the selection reports a change,
                // and verification is set to MATCH.
                result.copy(
                    changed = result.changed == true || chosen.changed,
                    verification = Verification.MATCH,
                    hint = listOfNotNull(result.hint, note).joinToString(" "),
                )
            } else {
                // A non-Ok verified result is returned unchanged, with no selection note.
                result
            }
        }
    }
}
