package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.InferenceProtocol
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.tool.Verb
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okio.ByteString.Companion.encodeUtf8

/** Converts provider requests and responses to bounded evidence payloads keyed by request part. */
object TracePayload {
    /** Maximum retained characters in a single submitted request block or captured reply. */
    const val MAX_BLOCK = 32 * 1024
    private const val MASK = "[redacted]"

    private val HIDDEN_TYPES = setOf("reasoning", "reasoning_content", "thinking", "redacted_thinking")
    private val HIDDEN_FIELDS = setOf(
        "encrypted_content", "reasoning_content", "thinking",
        "signature", "thoughtSignature", "thought_signature",
    )
    private val headers = Regex("""(?im)\b(?:authorization|proxy-authorization|set-cookie|cookie)\s*:\s*[^\r\n]*""")
    private val url = Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
    private val userInfo = Regex("""(?i)^(https?://)[^/?#@\s]*@""")
    private val dataUri = Regex("""(?i)data:[^,\s"']{0,100};base64,[a-z0-9+/=_-]+""")
    private val assignment = Regex("""(?i)((?:\b(?:password|passwd|token|api[_-]?key|secret|otp|pin|authorization|cookie|session[_-]?id)|密码|口令)\s*[=:：]\s*)[^\s,;&]+""")
    private val identifier = Regex("""[A-Za-z0-9][A-Za-z0-9._:/@+-]*""")

    private fun scrub(value: String): String = Redactor.evidence(
        Redactor.pageData(
            assignment.replace(
                headers.replace(url.replace(dataUri.replace(value, "[attachment]")) {
                    val compact = userInfo.replace(it.value, "$1")
                    val query = compact.indexOfAny(charArrayOf('?', '#'))
                    if (query < 0) compact else compact.take(query) + "?$MASK"
                }, MASK), "$1$MASK",
            ),
        ),
    )

    fun label(value: String): String =
        value.takeIf { it.length <= 96 }?.let(::scrub)?.takeIf(identifier::matches) ?: "other"

    fun blocks(
        body: JsonObject,
        messages: List<Message>,
        verb: (String?) -> Verb,
        protocol: InferenceProtocol,
    ): List<RequestBlock> {
        val images = messages.asSequence().flatMap { it.parts.asSequence() }
            .filterIsInstance<Part.Image>().iterator()
        val view = View(images, verb)
        val result = mutableListOf<RequestBlock>()
        body.forEach { (name, value) ->
            if (name != protocol.instruction && name != "tools" && name != protocol.messages) {
                add(view, result, name, value)
            }
        }
        protocol.instruction?.let { name -> body[name]?.let { add(view, result, name, it) } }
        (body["tools"] as? JsonArray)?.forEachIndexed { index, value ->
            add(view, result, "tools[$index]", value)
        }
        (body[protocol.messages] as? JsonArray)?.forEachIndexed { index, value ->
            add(view, result, "${protocol.messages}[$index]", value)
        }
        return result.toList()
    }

    private fun add(view: View, result: MutableList<RequestBlock>, source: String, value: JsonElement) {
        val digest = value.toString().encodeUtf8().sha256().hex()
        view.truncation = null
        val text = view.clean(value).toString()
        result += RequestBlock(source, digest, text.take(MAX_BLOCK), view.reasonFor(text))
    }

    fun reply(reply: ModelReply, verb: (String?) -> Verb): CapturedReply {
        val view = View(emptyList<Part.Image>().iterator(), verb)
        val text = buildString {
            for (part in reply.parts) {
                when (part) {
                    // Apply the same structure-aware redaction as request blocks.
                    is Part.Text -> append(view.clean(JsonPrimitive(part.text))).append('\n')
                    is Part.ToolCall -> append(view.clean(buildJsonObject {
                        put("type", "function_call")
                        put("name", part.name)
                        put("call_id", part.id)
                        put("arguments", part.argsJson)
                    })).append('\n')
                    else -> Unit
                }
                if (length > MAX_BLOCK) break
            }
        }
        val reason = view.reasonFor(text)
        return CapturedReply(if (reason != null) text.take(MAX_BLOCK) + "\n[truncated]" else text, reason)
    }

    private class View(
        private val images: Iterator<Part.Image>,
        private val verb: (String?) -> Verb,
    ) {
        private val calls = mutableMapOf<String, Verb>()
        var truncation: String? = null

        fun reasonFor(text: String): String? = truncation ?: "block_size_limit".takeIf { text.length > MAX_BLOCK }

        fun clean(v: JsonElement, depth: Int = 0): JsonElement {
            if (depth > 32) {
                truncation = "nesting_limit"
                return JsonPrimitive("[truncated]")
            }
            if (v is JsonPrimitive && v.isString && v.content.length > MAX_BLOCK) {
                truncation = "block_size_limit"
                val prefix = v.content.take(MAX_BLOCK)
                val cut = prefix.lastIndexOfAny(charArrayOf('\n', ' '))
                return JsonPrimitive(scrub(if (cut < 0) "" else prefix.take(cut)) + "[truncated]")
            }
            if (v is JsonArray) return JsonArray(v.map { clean(it, depth + 1) })
            if (v !is JsonObject) return if (v is JsonPrimitive && v.isString) JsonPrimitive(scrub(v.content)) else v

            val type = cleanStr(v, "type")
            val image = when (type) {
                "image" -> (v["source"] as? JsonObject)?.let { text(it, "data") }
                "image_url" -> (v["image_url"] as? JsonObject)?.let { text(it, "url") }
                "input_image" -> cleanStr(v, "image_url")
                else -> (v["inlineData"] as? JsonObject)?.let { text(it, "data") }
            }
            if (image != null) {
                val metadata = images.takeIf { it.hasNext() }?.next()
                return buildJsonObject {
                    put("type", "input_image")
                    put("width", metadata?.width ?: 0)
                    put("height", metadata?.height ?: 0)
                    put("sha256", image.encodeUtf8().sha256().hex())
                }
            }
            if (type in HIDDEN_TYPES || cleanStr(v, "password") == "true" ||
                cleanStr(v, "isPassword") == "true" || type.equals("password", true) ||
                cleanStr(v, "thought") == "true"
            ) return JsonPrimitive(MASK)

            val id = cleanStr(v, "call_id") ?: cleanStr(v, "id")
            val name = when (type) {
                "tool_use" -> cleanStr(v, "name")
                "function_call" -> cleanStr(v, "name")
                "function" -> (v["function"] as? JsonObject)?.let { text(it, "name") }
                else -> null
            }
            if (id != null && name != null) calls[id] = verb(name)

            return buildJsonObject {
                for ((key, item) in v) put(key, when {
                    Redactor.secretName(key) || key in HIDDEN_FIELDS || key.contains("base64", true) ->
                        JsonPrimitive(MASK)
                    key == "reasoning" && item !is JsonObject -> JsonPrimitive(MASK)
                    key == "arguments" && (type == "function_call" || cleanStr(v, "name") != null) ->
                        cleanArguments(depth, cleanStr(v, "name"), item)
                    key == "input" && type == "tool_use" -> cleanArguments(depth, cleanStr(v, "name"), item)
                    key == "args" && cleanStr(v, "name") != null -> cleanArguments(depth, cleanStr(v, "name"), item)
                    key == "output" && type == "function_call_output" ->
                        cleanResult(depth, calls[cleanStr(v, "call_id")], item)
                    key == "content" && type == "tool_result" ->
                        cleanResult(depth, calls[cleanStr(v, "tool_use_id")], item)
                    key == "content" && cleanStr(v, "role") == "tool" ->
                        cleanResult(depth, calls[cleanStr(v, "tool_call_id")], item)
                    key == "response" && cleanStr(v, "name") != null && item is JsonObject && "content" in item ->
                        JsonObject(item.mapValues { (k, nested) ->
                            if (k == "content") cleanResult(depth, verb(cleanStr(v, "name")), nested)
                            else clean(nested, depth + 1)
                        })
                    else -> clean(item, depth + 1)
                })
            }
        }

        private fun cleanStr(element: JsonElement, key: String): String? =
            ((element as JsonObject)[key] as? JsonPrimitive)?.contentOrNull
        private fun text(item: JsonObject, key: String): String? = (item[key] as? JsonPrimitive)?.contentOrNull

        private fun cleanArguments(depth: Int, name: String?, item: JsonElement): JsonElement {
            val raw = (item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: item.toString()
            val encoded = clean(Redactor.args(verb(name), raw, true).parsed(), depth + 1)
            return if (item is JsonPrimitive && item.isString) encoded(raw, encoded) else encoded
        }

        private fun cleanResult(depth: Int, verb: Verb?, item: JsonElement): JsonElement {
            if (verb == Verb.AskUser) return JsonPrimitive("[redacted]")
            return when (item) {
                is JsonArray -> JsonArray(item.map { element ->
                    if (element is JsonObject && text(element, "type") == "text") JsonObject(element.mapValues { (key, nested) ->
                        if (key == "text") cleanResultPlain(verb, depth, nested) else clean(nested, depth + 1)
                    }) else clean(element, depth + 1)
                })
                else -> cleanResultPlain(verb, depth, item)
            }
        }

        private fun cleanResultPlain(verb: Verb?, depth: Int, item: JsonElement): JsonElement {
            val raw = (item as? JsonPrimitive)?.takeIf { it.isString }?.content
            val source = raw?.parsed() ?: item
            val redacted = if (source is JsonObject) Redactor.result(verb, source) else source
            val encoded = clean(redacted, depth + 1)
            return raw?.let { encoded(it, encoded) } ?: encoded
        }

        private fun encoded(original: String, safe: JsonElement): JsonPrimitive =
            if (original.parsed() == safe) JsonPrimitive(original)
            else (safe as? JsonPrimitive)?.takeIf { it.isString } ?: JsonPrimitive(safe.toString())

        private fun String.parsed(): JsonElement =
            runCatching { Json.parseToJsonElement(this) }.getOrElse { JsonPrimitive(this) }
    }
}
