/*
 * Exposes a batchable phone tool that turns a picker wheel, named by an element ref paired with
 * its snapshot id, until it shows a requested value. execute resolves the ref against the screen
 * port and asks the port to set the wheel. Stale refs and a missing app are reported as an
 * ordinary action failure, and any other outcome becomes a result built from the wheel outcome.
 * That result carries success, a mapped error code and message on failure, the target, shown and
 * starting values, the attempt count and method, and a change flag.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.FAILURE_MESSAGES
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.WheelOutcome
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.screen
import com.pelberio.mika.core.uistate.withPortRef

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Turns a picker wheel on the screen to the given value. */
internal object SetWheel : PhoneTool {
    override val verb = Verb.SetWheel
    override val label = "拨滚轮"
    override val risk = Risk.Write
    override val batchable = true
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    override val def =
        ToolDef(
            name = "phone_set_wheel",
            description = Prompts.tool("phone_set_wheel"),
            properties =
                mapOf(
                    "ref" to str("Element ref such as @e3 from the latest read of this screen; must be paired with its snapshotId. The wheel itself, or the item it currently shows."),
                    "snapshotId" to str("snapshotId of the screen read that produced the ref. A mismatch returns ref_expired."),
                    "value" to str("The value the wheel should show, as written on it, e.g. 9, 40, 2026, PM, Beijing."),
                ),
            required = listOf("ref", "snapshotId", "value"),
        )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // A missing ref is rejected as an argument error before any screen work starts.
        val r = a.ref() ?: throw ArgError("ref", "required")
        // Trimming lets " 40 " match a wheel showing 40; the length is capped at 60 characters.
        val value = a.str("value", max = 60)!!.trim()

        return withPortRef(ctx, r) { pair ->
            val port = ctx.screen
            // The resolved pair's two parts are passed straight through as the first two arguments
            // of setWheel.
            val outcome = port.setWheel(pair.first, pair.second, value)
            when (outcome.error) {
                // Stale refs and a missing app are reported as a plain action failure.
                "ref_expired", "no_app_open" -> action(ctx, ActionResult.Failed(outcome.error))
                else -> result(outcome, value)
            }
        }
    }

    private fun result(
        o: WheelOutcome,
        value: String,
    ): ToolExecution =
        ToolExecution(
            buildJsonObject {
                put("ok", o.reached)
                if (!o.reached) {
                    // For example, the port error "at_end" becomes "wheel_at_end", while any error
                    // not listed here, including null, becomes "wheel_not_reached".
                    val code =
                        when (o.error) {
                            "at_end" -> "wheel_at_end"
                            "not_moving" -> "wheel_not_moving"
                            "not_a_wheel" -> "not_a_wheel"
                            "unknown_value" -> "wheel_unreadable"
                            else -> "wheel_not_reached"
                        }
                    put("error", code)
                    // getValue throws if a code has no entry, so every code produced above must be
                    // a key in FAILURE_MESSAGES; the port's hint, when present, is appended after
                    // a space.
                    put("message", listOfNotNull(FAILURE_MESSAGES.getValue(code), o.hint).joinToString(" "))
                }
                put("target", value)
                o.value?.let { put("value", it) }
                o.from?.let { put("from", it) }
                put("attempts", o.attempts)
                put("method", o.method)
                // On failure the hint is already folded into the message, so it is written as its
                // own key only on success.
                if (o.reached) o.hint?.let { put("hint", it) }
            },
            // Applied only when a step ran and the shown value changed.
            changed = o.attempts > 0 && o.value != o.from,
        )

    override fun logTarget(
        o: JsonObject,
        r: ToolExecution,
        ctx: ToolContext,
    ): String? = argStr(o, "value")
}
