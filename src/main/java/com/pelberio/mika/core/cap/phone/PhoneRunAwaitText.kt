/*
 * Waits for text to appear or disappear on screen by turning the boolean into the waitFor mode
 * string.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.uistate.screen

internal suspend fun awaitTextCondition(
    ctx: ToolContext,
    present: Boolean,
    text: String,
    timeoutMs: Int,
): Boolean = ctx.screen.waitFor(if (present) "appear" else "disappear", text, timeoutMs.toLong())
