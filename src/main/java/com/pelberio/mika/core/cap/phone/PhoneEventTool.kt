/*
 * Exposes a read-risk phone tool that waits for screen events, either returning the first matching
 * event or collecting several until the timeout ends. execute reads and bounds the arguments,
 * passes them to the screen's nextEvent or watchEvents, and returns the result as JSON. Each
 * event's text is wrapped as untrusted and capped at 2000.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.screen

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PhoneEventTool : PhoneTool {
    override val verb = Verb.PhoneEvent
    override val risk = Risk.Read
    override val label = "等待界面事件"
    override val yieldsToSteer = true  // 事件等待期间允许指令抢占

    /**
     * Only kind is listed as required, and the numeric ranges declared here are applied again when
     * execute reads the values.
     */
    override val def = ToolDef("phone_event", Prompts.tool("phone_event"), mapOf(
        "kind" to str("window, content, notification, or any.",
            listOf("window", "content", "notification", "any")),
        "mode" to str("once returns the next event; watch collects events during the timeout.",
            listOf("once", "watch")),
        "packageName" to str("Optional package name filter."),
        "timeoutMs" to int("Maximum wait in milliseconds, 1-30000 (default 10000).", 1, 30_000),
        "maxEvents" to int("Maximum events in watch mode, 1-100 (default 30).", 1, 100),
    ), listOf("kind"))

    override suspend fun execute(arguments: Args, context: ToolContext): ToolExecution {
        // Because kind is required, the non-null assertion throws if a caller omits it.
        val kind = arguments.str("kind")!!
        val pkg = arguments.str("packageName", max = 200)
        // A missing timeoutMs falls back to 10000 and is widened to Long for the screen calls.
        val timeout = (arguments.int("timeoutMs", 1, 30_000) ?: 10_000).toLong()
        // Any mode other than watch, including a missing one, takes the single-event path.
        return if (arguments.str("mode") != "watch") {
            val e = context.screen.nextEvent(kind, pkg, timeout)
            ToolExecution(buildJsonObject {
                put("ok", e != null)
                // A null event means nothing matched before the timeout, so ok is false and only
                // the error is added.
                if (e == null) put("error", "timeout")
                else {
                    put("type", e.type); put("packageName", e.packageName)
                    put("text", Untrusted.wrapWithin(e.text.orEmpty(), 2000))
                }
            })
        } else {
            val max = arguments.int("maxEvents", 1, 100) ?: 30
            val list = context.screen.watchEvents(kind, pkg, timeout, max)
            ToolExecution(buildJsonObject {
                put("ok", list.isNotEmpty()); put("count", list.size)
                put("events", JsonArray(list.map {
                    buildJsonObject {
                        put("type", it.type); put("packageName", it.packageName)
                        put("text", Untrusted.wrapWithin(it.text.orEmpty(), 2000))
                    }
                }))
                // An empty list still reports count 0 and an empty events array alongside this
                // timeout error.
                if (list.isEmpty()) put("error", "timeout")
            })
        }
    }
}
