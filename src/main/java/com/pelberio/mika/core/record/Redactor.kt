package com.pelberio.mika.core.record

import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Removes secrets and personal data from what goes into run records, traces and diagnostics. */
object Redactor {
    private const val MASK = "***"
    private val SECRET_KEY = Regex(
        """(?i)(password|passwd|passcode|secret|token|api[_-]?key|authorization|cookie|session[_-]?id|otp|pin|credential|private[_-]?key|密码|验证码)""",
    )
    private val BEARER = Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""")
    private val API_KEY = Regex("""\b(sk|pk|rk|xai|AIza)[-_A-Za-z0-9]{16,}""")
    private val ASSIGNMENT = Regex(
        """(?i)((?:password|passwd|token|api[_-]?key|secret|otp|pin|authorization|cookie|session[_-]?id|密码|口令)\s*[=:：]\s*)[^\s,;&"]+""",
    )
    private val CARD = Regex("""\b\d(?:[ -]?\d){12,18}\b""")
    private val ID_CARD = Regex("""\b\d{17}[\dXx]\b""")
    private val PHONE = Regex("""(?<!\d)1[3-9]\d{9}(?!\d)""")
    private val CODE = Regex("""(?i)((?:验证码|校验码|动态码|verification code|security code|one-time code|otp)\D{0,12})\d{4,8}""")

    /** Free text: tokens, keys and "password=…" values. */
    fun text(s: String): String =
        ASSIGNMENT.replace(API_KEY.replace(BEARER.replace(s) { "${it.groupValues[1]} $MASK" }, MASK), "$1$MASK")

    /** Data read from a page or screen: card, identity card and phone numbers, after [text]. */
    fun pageData(s: String): String =
        PHONE.replace(ID_CARD.replace(CARD.replace(text(s), MASK), MASK), MASK)

    /** Evidence texts also lose one-time codes. */
    fun evidence(s: String): String = CODE.replace(s, "$1$MASK")

    fun secretName(key: String): Boolean = SECRET_KEY.containsMatchIn(key)

    /**
     * A tool call's arguments for the record: secret-named fields are masked, and typed text too
     * when [protect] is set (the field could be a password the model was told).
     */
    fun args(verb: Verb, argsJson: String, protect: Boolean): String {
        val obj = runCatching { Json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull()
            ?: return text(argsJson)
        val masked = JsonObject(obj.mapValues { (key, value) ->
            if (secretName(key) || (protect && verb == Verb.TypeText && key == "text")) JsonPrimitive(MASK)
            else clean(value)
        })
        return masked.toString()
    }

    /** A tool result for the record: secret-named fields masked, text redacted as page data. */
    @Suppress("UNUSED_PARAMETER")
    fun result(verb: Verb?, obj: JsonObject): JsonObject = clean(obj) as JsonObject

    private fun clean(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { (k, v) -> if (secretName(k)) JsonPrimitive(MASK) else clean(v) })
        is JsonArray -> JsonArray(e.map(::clean))
        is JsonPrimitive -> if (e.isString) JsonPrimitive(pageData(e.content)) else e
    }

    /** A captured network response: query values with secret names and secrets in the body masked. */
    fun network(url: String, body: String? = null): Network = Network(
        url.replace(QUERY) { m -> if (secretName(m.groupValues[2])) "${m.groupValues[1]}${m.groupValues[2]}=$MASK" else m.value },
        body?.let(::pageData),
    )

    private val QUERY = Regex("""([?&])([^=&#]+)=([^&#]*)""")

    data class Network(val url: String, val body: String?)
}
