package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.screen
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Scrolls the content so that what lies in `direction` comes into view. A
 * successful result also names the direction and the way the finger moved.
 */
class Scroll(f: ScreenFamily) : ScreenTool(f, "scroll") {
    override val verb = Verb.Scroll
    override val batchable = true
    override val logged = true
    override val routable = f.routable
    override val label = "滚动"
    override val risk = Risk.External
    override val gateTarget = GateTarget.Swipe
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name,
            describe(),
            mapOf(
                "direction" to str(
                    "Where the content you want to see is: down = further down the page, up = further up.",
                    listOf("up", "down", "left", "right")),
                "amount" to int("How far, 1-20 (default 3).", 1, 20),
                "x" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
                "y" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
            ),
            required = listOf("direction"),
        )
    }

    override suspend fun execute(
        arguments: Args,
        ctx: ToolContext,
    ): ToolExecution {
        val direction = arguments.str("direction")!!
        if (direction !in listOf("up", "down", "left", "right")) throw ArgError("direction", "must be up, down, left or right")
        // The default of 3 also decides whether the phone family takes the screen's own scroll
        // below.
        val amount = arguments.int("amount", 1, 20) ?: 3

        val px = arguments.coord("x")
        val py = arguments.coord("y")
        // Only one of x and y given is rejected; the error names x even when only y was supplied.
        if ((px == null) != (py == null)) throw ArgError("x", "give both x and y or neither")
        // Without a point, the swipe centres on the middle of the screen (500, 500).
        val scrollX = px ?: 500
        val scrollY = py ?: 500
        // Amount 3 gives 300 units; any amount from 7 up gives the 650 cap.
        val distance = min(650, amount * 100) // 100 normalized units per step, at most 650

        // finger travel along each axis; the finger moves opposite to `direction`
        val dx = if (direction == "left") distance else if (direction == "right") -distance else 0
        val dy = if (direction == "up") distance else if (direction == "down") -distance else 0
        val fingerDir = when (direction) {
            "up" -> "down"
            "down" -> "up"
            "left" -> "right"
            else -> "left"
        }

        // a default up/down scroll on the phone family uses the screen's own
        // scroll; everything else is a normalized swipe around (x, y)
        val result = if (family.id == "phone" && direction in setOf("up", "down") && px == null && amount == 3) {
            val screen = ctx.screen
            action(ctx, screen.scroll(null, null, down = direction == "down"))
        } else {
            // Keeps both endpoints 50 units in from every edge. For example, with y 900, down and
            // 650 the start would be 1225, so it becomes 949 and the swipe runs 949 to 575,
            // shorter than asked.
            fun bound(v: Double) = max(50, min(949, v.roundToInt()))
            // For a default centred scroll down, dy is -300, so the finger goes from y 650 to 350,
            // moving up.
            swipeNormalized(
                ctx,
                bound(scrollX - dx / 2.0),
                bound(scrollY - dy / 2.0),
                bound(scrollX + dx / 2.0),
                bound(scrollY + dy / 2.0),
            )
        }
        // a failed action is returned unchanged
        return if (result.content["ok"] != JsonPrimitive(true)) result else
            ToolExecution(
                JsonObject(result.content + mapOf(
                    "direction" to JsonPrimitive(direction),
                    "fingerMoved" to JsonPrimitive(fingerDir),
                )),
                changed = result.changed,
            )
    }

    /**
     * Only the direction is logged, not the amount or point.
     */
    override fun logTarget(
        input: JsonObject,
        result: ToolExecution,
        ctx: ToolContext,
    ) = argStr(input, "direction")
}
