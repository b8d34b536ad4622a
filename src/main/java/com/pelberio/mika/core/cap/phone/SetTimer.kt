/*
 * Exposes a phone tool that asks the system, through the screen port's system action, to start a
 * countdown of 1 to 86400 seconds with an optional label. The model reaches it through the
 * phone_set_timer definition, and execute reads the arguments, runs the action and wraps the
 * outcome with the requested values echoed back. After execution, logTarget and observations both
 * read the same argument object, and observations turns a successful result into a single fact
 * naming the duration and the handling app.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.SystemAction

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Starts a countdown timer through a system action. */
internal object SetTimer : PhoneTool {
    override val verb = Verb.SetTimer
    override val label = "设计时器"
    override val risk = Risk.Write
    override val entry = Entry.Alone
    override val logged = true

    override val def =
        ToolDef(
            name = "phone_set_timer",
            description = Prompts.tool("phone_set_timer"),
            properties =
                mapOf(
                    "seconds" to int("Length of the timer in seconds, 1-86400.", 1, 86_400),
                    "label" to str("Optional label shown with the timer."),
                ),
            required = listOf("seconds"),
        )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The non-null assertion relies on "seconds" being listed as required in def, with the
        // same 1 to 86400 range as its schema.
        val secs = a.int("seconds", 1, 86_400)!!
        val timerLabel = a.str("label", max = 100)
        val screen = ctx.phone.screen
        val result =
            screen.systemAction(SystemAction.SetTimer(secs, timerLabel))
        return systemResult(ctx, result) {
            // Echoes exactly what was asked for, so the caller can compare it with what the system
            // reports; the label key is left out when no label was given.
            put("requested", buildJsonObject {
                put("seconds", secs)
                if (timerLabel != null) put("label", timerLabel)
            })
            hint(null, result, true)
        }
    }

    override fun logTarget(
        o: JsonObject,
        r: ToolExecution,
        ctx: ToolContext,
    ): String? = seconds(o)

    /**
     * Renders the raw seconds argument as, for example, 300 becoming "300 s", and yields null when
     * the key is missing, not a primitive, or JSON null.
     */
    private fun seconds(o: JsonObject): String? = (o["seconds"] as? JsonPrimitive)?.contentOrNull?.let { "$it s" }

    override fun observations(
        o: JsonObject,
        r: ToolExecution,
        log: EvidenceLog,
    ): List<Observation> {
        // Only a result whose "ok" equals the boolean true yields a fact; a failed or
        // string-valued "ok" produces no observation.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        // A missing or non-primitive "handledBy" falls back to the generic clock-app wording in
        // the fact text.
        val handler = (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull
        return listOf(
            Observation(
                kind = ObsKind.Fact,
                text = "$name 把 ${seconds(o)} 的计时器交给了 ${handler ?: "时钟 App"}",
                source = "phone",
            ),
        )
    }
}
