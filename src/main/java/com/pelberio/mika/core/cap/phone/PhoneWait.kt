/*
 * Provides a read-only phone tool that waits until a screen condition holds or a timeout runs out,
 * then reports the outcome as JSON. The tool definition limits arguments to a condition enum, an
 * optional value and a bounded timeout. execute reads them again, requires a value for every
 * condition but "stable", and sends text conditions to awaitTextCondition and the rest to
 * ctx.screen.waitFor.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.screen
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `phone_wait({condition:"appear"|"disappear"|"activity"|"stable", value?, timeoutMs?})`. */
object PhoneWait : PhoneTool {
    override val verb = Verb.WaitFor
    override val risk = Risk.Read
    override val label = "等待界面条件"
    override val yieldsToSteer = true
    override val def = ToolDef(
        name = "phone_wait",
        description = Prompts.tool("phone_wait"),
        properties = mapOf(
            "condition" to str("appear, disappear, activity, or stable.", enum = listOf("appear", "disappear", "activity", "stable")),
            "value" to str("Text for appear/disappear; activity class name for activity."),
            "timeoutMs" to int("Maximum wait in milliseconds, 0-30000 (default 10000).", minimum = 0, maximum = 30_000),
        ),
        required = listOf("condition"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val condition = args.str("condition")!!
        val value = args.str("value", max = 200)
        if (condition != "stable" && value == null) throw ArgError("value", "required")
        // An omitted timeoutMs becomes 10000 ms; the value stays at most 30000, so the later toInt
        // call keeps it intact.
        val timeoutMs = args.int("timeoutMs", min = 0, max = 30_000)?.toLong() ?: 10_000L
        // A text to wait on goes through awaitTextCondition; the other conditions straight to the screen.
        val met = if (condition == "appear" || condition == "disappear") awaitTextCondition(ctx, condition == "appear", value!!, timeoutMs.toInt())
        else ctx.screen.waitFor(condition, value, timeoutMs)
        // "ok" and "met" hold the same boolean, and an unmet condition is reported as a "timeout"
        // error instead of being thrown.
        return ToolExecution(buildJsonObject {
            put("ok", met)
            put("met", met)
            put("condition", condition)
            if (!met) put("error", "timeout")
        })
    }
}
