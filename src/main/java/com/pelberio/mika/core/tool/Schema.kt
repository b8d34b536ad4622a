package com.pelberio.mika.core.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// JSON-schema pieces for tool parameters.

fun str(description: String, enum: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "string"); put("description", description)
    if (enum != null) put("enum", JsonArray(enum.map(::JsonPrimitive)))
}

fun int(description: String, minimum: Int, maximum: Int? = null): JsonObject = buildJsonObject {
    put("type", "integer"); put("description", description)
    put("minimum", minimum)
    if (maximum != null) put("maximum", maximum)
}

fun bool(description: String): JsonObject = buildJsonObject {
    put("type", "boolean"); put("description", description)
}

fun strArray(description: String, maxItems: Int): JsonObject = buildJsonObject {
    put("type", "array"); put("description", description)
    put("items", buildJsonObject { put("type", "string") })
    put("maxItems", maxItems)
}

/** A string argument read tolerantly from raw call arguments, for labels and logs. */
fun JsonObject.argStr(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** [o]'s string argument [key]; the same as `o.argStr(key)`. */
@JvmName("argStrOf")
fun argStr(o: JsonObject, key: String): String? = o.argStr(key)

private const val FIELD_CAP = 500

/** A free-text field cut to what a card or notification can show. */
fun capField(s: String): String = if (s.length <= FIELD_CAP) s else s.take(FIELD_CAP - 1) + "…"

@JvmName("capFieldOf")
fun String.capField(): String = capField(this)

/** A result object with ok=true followed by [body]. */
fun okObj(body: JsonObjectBuilder.() -> Unit = {}): JsonObject = buildJsonObject { put("ok", true); body() }

fun ok(body: JsonObjectBuilder.() -> Unit = {}): ToolExecution = ToolExecution(okObj(body))

/**
 * A failed result naming [code], with a [message] for the model when given; [repair] false tells
 * the model that calling again with other arguments will not help.
 */
fun fail(code: String, message: String? = null, repair: Boolean = true): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false); put("error", code)
    if (message != null) put("message", message)
    if (!repair) put("repairable", false)
})

fun failCode(code: String): ToolExecution = fail(code)

/** An element ref from a screen read, e.g. @e3 (or a located @v2). */
val REF_RE = Regex("@[ev][0-9]+")

/** A ref that comes from locating on the screen image rather than from its element tree. */
val LOCATED_REF = Regex("@v[0-9]+")

val TAKEOVER_REASONS = listOf("payment", "login", "captcha", "decision", "access_blocked")

val TAKEOVER_REASON_ALIASES = mapOf(
    "pay" to "payment", "password" to "payment", "sign_in" to "login", "signin" to "login",
    "verification" to "captcha", "blocked" to "access_blocked", "choice" to "decision",
)

val BARRIER_KINDS = listOf("popup", "login", "captcha", "access_blocked", "payment")

val FAILURE_SUBTYPES = listOf(
    "interaction_failed", "not_found", "not_possible", "access_blocked", "app_error", "user_declined",
)

/** The action names request_confirmation accepts. */
val CONFIRM_ACTIONS: List<String> = com.pelberio.mika.core.risk.IrrevAction.entries.map { it.name }

const val HINT_PAYMENT_TAKEOVER =
    "Payments are never approved here. Call hand_to_user with reason payment and the item, amount and address."
