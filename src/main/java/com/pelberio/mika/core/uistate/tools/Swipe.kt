package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.uistate.ScreenFamily

/** A swipe from one normalized point to another. */
class Swipe(f: ScreenFamily) : ScreenTool(f, "swipe") {
    override val verb = Verb.Swipe
    override val batchable = true
    override val logged = true
    override val routable = f.routable
    override val label = "滑动"
    override val risk = Risk.External
    override val gateTarget = GateTarget.Swipe
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name,
            describe(),
            mapOf(
                "startX" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
                "startY" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
                "endX" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
                "endY" to int("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
                "durationMs" to int("Gesture duration 50-5000 ms (default 400).", 50, 5000),
            ),
            required = listOf("startX", "startY", "endX", "endY"),
        )
    }

    override suspend fun execute(
        arguments: Args,
        ctx: ToolContext,
    ): ToolExecution {
        // All four points are required. Unlike Scroll, no 50-949 bound is applied, so 0 and 999
        // reach the screen's edges.
        val startX = arguments.coord("startX")!!
        val startY = arguments.coord("startY")!!
        val endX = arguments.coord("endX")!!
        val endY = arguments.coord("endY")!!
        // A missing duration becomes 400 ms, the same as the swipeNormalized default.
        val durationMs = arguments.int("durationMs", 50, 5000)
        return swipeNormalized(ctx, startX, startY, endX, endY, durationMs?.toLong() ?: 400)
    }
}
