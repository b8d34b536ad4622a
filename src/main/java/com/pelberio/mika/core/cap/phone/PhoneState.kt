package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.SystemActionResult
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What the phone tools of one run share: the phone [screen] and the steering of system commands. */
class PhoneState(
    val screen: ScreenPort,
    /** Whether phone_open_link is offered: links from the reference notes may be opened. */
    val deepLinks: Boolean = false,
) {
    /** The model was told once which phone tool serves a command's purpose. */
    var commandSteered = false

    /** System commands that failed in a row. */
    var commandFailures = 0
}

private val phones = WeakHashMap<ToolContext, PhoneState>()

/** The phone of the run [this] belongs to; set with [connectPhone]. */
val ToolContext.phone: PhoneState
    get() = synchronized(phones) { phones[this] } ?: error("no phone is connected to this run")

fun ToolContext.connectPhone(state: PhoneState) {
    synchronized(phones) { phones[this] = state }
}

/** The result of a system action: ok or the failure code, the app that took it, then [extra]. */
internal fun systemResult(ctx: ToolContext, r: SystemActionResult, extra: JsonObjectBuilder.() -> Unit): ToolExecution =
    ToolExecution(buildJsonObject {
        val result = r.result
        put("ok", result is ActionResult.Ok)
        if (result is ActionResult.Failed) put("error", result.reason)
        r.handledBy?.let { put("handledBy", it) }
        extra()
    })

/**
 * The hint of a system action's result: [text] alongside the hint the action itself gave, or in
 * its place when [replaced].
 */
internal fun JsonObjectBuilder.hint(text: String?, r: SystemActionResult, replaced: Boolean) {
    val own = when (val result = r.result) {
        is ActionResult.Ok -> result.hint
        is ActionResult.Failed -> result.hint
    }
    val hint = if (replaced) text ?: own else listOfNotNull(own, text).joinToString(" ").ifEmpty { null }
    hint?.let { put("hint", it) }
}
