/*
 * Defines an argument-free phone tool that opens the system alarm list through
 * SystemAction.ShowAlarms. execute clears refusedPay and calls the screen's systemAction. It marks
 * the app as opened only when the result is ActionResult.Ok. It then hands the result to
 * systemResult with a hint built from alarms.opened. logTarget takes its target from the handledBy
 * field of the execution content rather than from the arguments.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemAction

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 通过系统动作打开闹钟列表。 */
internal object ShowAlarms : PhoneTool {
    override val verb = Verb.ShowAlarms
    override val label = "查看闹钟"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def: ToolDef = ToolDef(
        "phone_show_alarms",
        Prompts.tool("phone_show_alarms"),
        emptyMap(),
        emptyList(),
    )

    override suspend fun execute(args: Args, context: ToolContext): ToolExecution {
        context.refusedPay = null

        val screen = context.phone.screen
        val r = screen.systemAction(SystemAction.ShowAlarms)
        // Results other than Ok leave appOpened as it was.
        if (r.result is ActionResult.Ok) context.appOpened = true

        return systemResult(context, r) { hint(Feedback.get("alarms.opened"), r, replaced = false) }
    }

    override fun logTarget(args: JsonObject, execution: ToolExecution, context: ToolContext): String? =
        (execution.content["handledBy"] as? JsonPrimitive)?.contentOrNull
}
