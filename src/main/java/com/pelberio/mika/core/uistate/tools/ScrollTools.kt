package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.screen
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.toPx

/**
 * Swipes between two normalized 0-999 points, converted to pixels against the
 * latest screen snapshot.
 */
internal suspend fun swipeNormalized(
    ctx: ToolContext,
    x1: Int,
    y1: Int,
    x2: Int,
    y2: Int,
    durationMs: Long = 400,
): ToolExecution {
    // The snapshot supplies the width and height; x scales by width and y by height.
    val snapshot = ctx.lastOrSnapshot()
    val screen = ctx.screen
    // The result of the gesture is returned as the action reports it, whether or not it succeeded.
    return action(
        ctx,
        screen.swipe(
            toPx(x1, snapshot.width),
            toPx(y1, snapshot.height),
            toPx(x2, snapshot.width),
            toPx(y2, snapshot.height),
            durationMs,
        ),
    )
}
