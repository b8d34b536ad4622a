package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.LOCATED_REF
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.screen
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.locatedInfo
import com.pelberio.mika.core.uistate.toPx
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val KEYCODE_ENTER = 66

/** Where to tap before typing when no ref is given. */
internal val POINT_ARGS = mapOf(
    "x" to int("Instead of a ref: the input box's point (e.g. a visibleText center), tapped before typing. Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
    "y" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
)

/**
 * Resolve the field argument to the aim the port acts on: a plain ref (or no target at all) stays
 * a ref, a located ref gets its pixel through locatedPixel, and x,y is converted against the
 * latest snapshot. Giving both a ref and x,y, or only one of x and y, is an argument error.
 * A located ref whose point has gone stale yields a `ref_expired` failure instead of an aim.
 */
internal suspend fun aim(args: Args, ctx: ToolContext): Pair<FieldAim?, ToolExecution?> {
    val ref = args.ref(true)
    val x = args.coord("x")
    val y = args.coord("y")
    // This conflict is reported against "x" even when only y was given.
    if (ref != null && (x != null || y != null)) throw ArgError("x", "give either ref+snapshotId or x+y, not both")
    // The error names the coordinate that is missing, not the one that was given.
    if ((x == null) != (y == null)) throw ArgError(if (x != null) "y" else "x", "x and y go together")
    // Plain refs go to the port unresolved. Only located refs need pixel resolution and a
    // freshness check.
    if (ref == null || !LOCATED_REF.matches(ref.first)) {
        if (x != null && y != null) {
            val snap = ctx.lastOrSnapshot()
            // No located id here, so located() later adds nothing to the result for an explicit
            // point.
            return Pair(FieldAim.Point(toPx(x, snap.width), toPx(y, snap.height), null), null)
        }
        // The ref may be null, which means the call named no target at all.
        return Pair(FieldAim.Ref(ref), null)
    }
    val point = locatedPixel(ctx, ref.first, ref.second)
    // A stale point comes back as a tool failure, not an exception, so the caller can report it as
    // a result.
    if (point == null) return Pair(null, fail("ref_expired", Feedback.get("located_stale")))
    return Pair(FieldAim.Point(point.first, point.second, ref.first), null)
}

/**
 * For an action aimed at a located ref, adds the located target and, for an unverified point,
 * the `unverifiedPoint` flag to the result.
 */
internal fun ToolContext.located(aim: FieldAim?, execution: ToolExecution): ToolExecution {
    val id = (aim as? FieldAim.Point)?.located ?: return execution
    val entry = locatedInfo[id] ?: return execution
    val extra = listOfNotNull(
        entry.target?.let { "located" to JsonPrimitive(it) },
        if (entry.unverified) "unverifiedPoint" to JsonPrimitive(true) else null,
    )
    // When there is nothing to add, the execution is returned unchanged.
    return if (extra.isEmpty()) execution else execution.with(JsonObject(execution.content + extra))
}

/** `"x,y"` of an action's explicit point target, or null when the call gave no x. */
internal fun pointTarget(args: JsonObject): String? {
    return (args["x"] ?: return null).toString() + "," + args["y"]
}

/** Types text into a field: the one a ref names, the one at a point, or the focused one; [submit] presses Enter after. */
internal class TypeText(f: ScreenFamily) : ScreenTool(f, "type_text") {
    override val verb = Verb.TypeText
    override val routable = f.routable
    override val label = "输入"
    override val risk = Risk.External
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(), mapOf(
                "ref" to str("Input box ref such as @e3 from the latest read of this screen; none types into the focused field."),
                "snapshotId" to str("snapshotId of the screen read that produced the ref."),
                "text" to str("The text to type."),
                "submit" to bool("Press Enter after typing."),
            ) + POINT_ARGS,
            required = listOf("text"),
        )
    }

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val text = args.str("text", min = 0, max = 4000)!!
        val (aim, failed) = aim(args, ctx)
        if (aim == null) return failed!!
        val typed = when (aim) {
            is FieldAim.Point -> ctx.screen.typeAt(aim.x, aim.y, text)
            is FieldAim.Ref -> ctx.screen.typeText(aim.ref?.first, aim.ref?.second, text)
        }
        val done = if (typed is ActionResult.Ok && args.bool("submit", false)) ctx.screen.pressKey(KEYCODE_ENTER) else typed
        return ctx.located(aim, ctx.action(if (done is ActionResult.Ok) typed else done))
    }

    override fun logTarget(call: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        refTarget(call, r, ctx.lastSnapshot) ?: pointTarget(call)
}
