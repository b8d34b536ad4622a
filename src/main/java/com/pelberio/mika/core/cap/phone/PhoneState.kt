package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.SystemActionResult
import com.pelberio.mika.core.uistate.session
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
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

    /** A phone tool opened an app or a page of one during the run. */
    @Volatile var appOpened = false
}

private val phones = WeakHashMap<ToolContext, PhoneState>()

/** The phone of the run [this] belongs to; set with [connectPhone]. */
val ToolContext.phone: PhoneState
    get() = synchronized(phones) { phones[this] } ?: error("no phone is connected to this run")

/** Whether a phone tool of this run opened an app; see [PhoneState.appOpened]. */
var ToolContext.appOpened: Boolean
    get() = phone.appOpened
    set(value) { phone.appOpened = value }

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

/** This result with [text] added to its hint. */
internal fun ToolExecution.withHint(text: String): ToolExecution {
    val own = (content["hint"] as? JsonPrimitive)?.content
    return with(JsonObject(content + ("hint" to JsonPrimitive(listOfNotNull(own, text).joinToString(" ")))))
}

/**
 * [exec] of opening [pkg], with a hint when the app is in front but its screen reads as nothing
 * (drawn without accessibility, as games and some canvas apps are), so only screenshots show it.
 */
internal suspend fun unreadable(ctx: ToolContext, pkg: String, exec: ToolExecution): ToolExecution {
    val seen = ctx.session.peek() ?: return exec
    if (seen.packageName != pkg || seen.protected || seen.elements.any { it.name.isNotBlank() }) return exec
    return exec.withHint(Feedback.get("app.unreadable"))
}
