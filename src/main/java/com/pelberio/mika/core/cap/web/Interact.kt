/*
 * Validates and runs the web_interact tool's hover, drag, select, key and dialog actions against
 * the page port in ctx.web. execute first rejects unknown actions and any argument the chosen
 * action does not use, then branches. Dialog, select and key call the port directly. Hover and
 * drag first turn each target into a WebPoint through point, then map refs to the port's current
 * refs through portPoint. Each branch's port result is wrapped by action(ctx, ...), and logTarget
 * builds a short log line from the raw arguments.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.PAGE_REF_RE
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.DwellStop
import com.pelberio.mika.core.uistate.KeyModifier
import com.pelberio.mika.core.uistate.Resolved
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.dwellStopped
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.withPortRef

import kotlinx.serialization.json.JsonObject

/**
 * Web tool for hover, drag, select, key and dialog actions on the page.
 */
object Interact : WebTool {

    override val verb = Verb.Interact
    override val risk = Risk.External
    override val gateTarget = GateTarget.Interact
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    /**
     * Built once when the object is first used. Only "action" is listed as required, so every
     * other argument's presence is checked per action inside execute.
     */
    override val def = run {
        val d = Prompts.tool("web_interact")
        ToolDef(
            "web_interact",
            d,
            mapOf(
                "action" to str("What to do.", listOf("hover", "drag", "select", "key", "dialog")),
                "ref" to str(
                    "Element from the latest web_observe/web_list_elements: hover target, drag start, or the drop-down " +
                        "for select.",
                ),
                "snapshotId" to str("snapshotId of that web_observe/web_list_elements result (also used for toRef)."),
                "x" to int("Instead of ref for hover/drag: point 0-999 across the screen.", 0, 999),
                "y" to int("Instead of ref for hover/drag: point 0-999 down the screen.", 0, 999),
                "toRef" to str("drag: element to release over."),
                "toX" to int("drag: release point 0-999 across, instead of toRef.", 0, 999),
                "toY" to int("drag: release point 0-999 down, instead of toRef.", 0, 999),
                "steps" to int("drag: mouse moves between press and release, 1-50 (default 10).", 1, 50),
                "option" to str("select: the option's shown text or its value."),
                "answer" to str(
                    "dialog: accept (OK) or dismiss (Cancel) the page's open dialog.",
                    listOf("accept", "dismiss"),
                ),
                "text" to str(
                    "dialog: text to enter into a prompt dialog before accepting (default: its prefilled text).",
                ),
                "key" to str(
                    "key: one key (Enter, Tab, Escape, Backspace, Delete, Space, ArrowUp/Down/Left/Right, Home, End, " +
                        "PageUp, PageDown, a letter or digit), optionally after Control+, Shift+, Alt+ or Meta+.",
                ),
            ),
            listOf("action"),
        )
    }

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The !! relies on "action" being the one required parameter in def.
        val action = args.str("action")!!
        // Each action maps to the only extra arguments it accepts. An unknown action throws here,
        // before the port is touched.
        val allowed = when (action) {
            "hover" -> setOf("ref", "snapshotId", "x", "y")
            "drag" -> setOf("ref", "snapshotId", "x", "y", "toRef", "toX", "toY", "steps")
            "select" -> setOf("ref", "snapshotId", "option")
            "key" -> setOf("key")
            "dialog" -> setOf("answer", "text")
            else -> throw ArgError("action", "must be hover, drag, select, key or dialog")
        }
        // "action" and "reason" pass for every action, and only the first stray key is reported.
        // For example, action key with a ref gives ArgError("ref", "not used by action key").
        val stray = args.o.keys.firstOrNull { it != "action" && it != "reason" && it !in allowed }
        if (stray != null) throw ArgError(stray, "not used by action $action")

        // Read after argument validation, so malformed arguments produce an ArgError before the
        // port is required.
        val port = ctx.web!!

        // Accept or dismiss the page's open dialog.
        if (action == "dialog") {
            val answer = args.str("answer")
                ?: throw ArgError("answer", "required for action dialog: accept or dismiss")
            // The schema lists the same two values, but the value is checked again here before
            // answerDialog is called.
            if (answer != "accept" && answer != "dismiss") throw ArgError("answer", "must be accept or dismiss")
            // A null text is passed through as is, which the parameter description says keeps the
            // prompt's prefilled text.
            val text = args.str("text", max = 2_000)
            return action(ctx, port.answerDialog(answer == "accept", text))
        }

        if (action == "select") {
            val ref = args.ref() ?: throw ArgError("ref", "required for action select")
            val option = args.str("option", max = 200)
                ?: throw ArgError("option", "required for action select")
            // withPortRef hands the block the port-side ref and snapshot for the model's ref, so
            // selectOption never sees the model's own ref.
            return withPortRef(ctx, ref) { (portRef, snap) ->
                action(ctx, port.selectOption(portRef, snap, option))
            }
        }

        if (action == "key") {
            val raw = args.str("key", max = 60) ?: throw ArgError("key", "required for action key")
            val combo = CdpKeys.parseCombo(raw)
                ?: throw ArgError(
                    "key",
                    "not a supported key or combination: '$raw'. Use names like Enter, Escape, Tab, ArrowDown, " +
                        "Control+A, Shift+Tab",
                )
            // A combo is refused when Control or Meta is among its modifiers and its key code is
            // in CLIPBOARD_KEYS. The same key with only Shift or Alt, or with no modifier, still
            // goes through.
            if (combo.modifiers.any { it == KeyModifier.Control || it == KeyModifier.Meta } &&
                combo.key.code in CLIPBOARD_KEYS
            ) {
                throw ArgError(
                    "key",
                    "clipboard shortcuts (copy, cut, paste) are not allowed; use web_type_text to enter text",
                )
            }
            // Only the key branch consults the dwell hook before acting. If it raises DwellStop,
            // the stop's result is returned and nothing is pressed.
            val dwell = ctx.dwell
            if (dwell != null) {
                try {
                    dwell.before(port = port)
                } catch (stop: DwellStop) {
                    return stop.dwellStopped()
                }
            }
            return action(ctx, port.pressCombo(combo))
        }

        if (action == "hover") {
            val press = point(args, ctx, "ref", "x", "y")
                ?: throw ArgError("ref", "give ref+snapshotId or x+y")
            // A null here means the stabilizer no longer maps the ref to a current element, which
            // is reported as a failed action rather than thrown as an argument error.
            val resolved = press.portPoint(ctx)
                ?: return action(ctx, ActionResult.Failed("ref_expired"))
            return action(ctx, port.hover(resolved))
        }

        // Every other action has returned above, so only drag reaches this point.
        val press = point(args, ctx, "ref", "x", "y")
            ?: throw ArgError("ref", "give ref+snapshotId or x+y for where the drag starts")
        val to = point(args, ctx, "toRef", "toX", "toY")
            ?: throw ArgError("toRef", "give toRef (with snapshotId) or toX+toY for where the drag ends")
        // Defaults to 10 mouse moves when steps is absent.
        val steps = args.int("steps", 1, 50) ?: 10
        val resolved = press.portPoint(ctx)
        // Both ends are resolved before either is checked, and if either ref has expired the whole
        // drag fails without moving the mouse.
        val toResolved = to.portPoint(ctx)
        if (resolved == null || toResolved == null) return action(ctx, ActionResult.Failed("ref_expired"))
        return action(ctx, port.drag(resolved, toResolved, steps))
    }

    /** Returns null when neither a ref nor coordinates were given. */
    private suspend fun point(args: Args, ctx: ToolContext, aKey: String, bKey: String, cKey: String): WebPoint? {
        // A ref takes precedence, but giving it together with any coordinate throws. A lone
        // coordinate throws and names the missing key, so x=500 with no y gives ArgError(cKey,
        // "give both ..."). Both coordinates become pixels, and nothing at all gives null.
        val ref = args.str(aKey)
        val x = args.coord(bKey)
        val y = args.coord(cKey)
        when {
            ref != null -> {
                if (x != null || y != null) {
                    throw ArgError(bKey, "give either $aKey or $bKey+$cKey, not both")
                }
                // The ref must match PAGE_REF_RE, as in the form @e3.
                if (!PAGE_REF_RE.matches(ref)) throw ArgError(aKey, "must look like @e3")
                // The same snapshotId argument serves both ref and toRef, so both ends of a drag
                // must come from one snapshot.
                val snapshotId = args.str("snapshotId")
                    ?: throw ArgError("snapshotId", "required when $aKey is given")
                return WebPoint.Ref(ref, snapshotId)
            }
            (x == null) != (y == null) ->
                throw ArgError(if (x == null) bKey else cKey, "give both $bKey and $cKey")
            x != null -> {
                // Map the 0-999 coordinates onto the snapshot's pixels.
                val screen = ctx.lastOrSnapshot()
                // The 0-999 values are scaled by toPx against the width and height of the last
                // snapshot, or of one taken now if there is none.
                return WebPoint.Xy(toPx(x, screen.width), toPx(y!!, screen.height))
            }
            else -> return null
        }
    }

    /**
     * Coordinate points and refs in a session without a stabilizer are returned unchanged. A ref
     * that resolves as Current is rewritten to the port's ref and snapshot id, and any other
     * resolution gives null.
     */
    private fun WebPoint.portPoint(ctx: ToolContext): WebPoint? {
        val stab = ctx.session.stabilizer
        if (this !is WebPoint.Ref || stab == null) return this
        return when (val r = stab.resolve(ref, snapshotId)) {
            is Resolved.Current -> WebPoint.Ref(r.portRef, r.portSnapshotId)
            else -> null
        }
    }

    override fun logTarget(args: JsonObject, result: ToolExecution, ctx: ToolContext): String {
        val action = args.argStr("action")
        val answer = args.argStr("answer")
        val key = args.argStr("key")
            ?: args.argStr("option")?.let { "「${it.take(40)}」" }
        // Log the ref by its element's name in the latest snapshot when it has one.
        val from = args.argStr("ref")?.let { ref ->
            ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.ifBlank { null } ?: ref
        }
        val to = args.argStr("toRef")?.let { "→ $it" }
        return listOf(action, answer, key, from, to).filterNotNull().joinToString(" ")
    }
}
