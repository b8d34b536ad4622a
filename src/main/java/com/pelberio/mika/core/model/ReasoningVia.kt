package com.pelberio.mika.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * How an OpenAI-compatible endpoint carries reasoning: in a message field ([field]) or as
 * `thinking` chunks of the content array ([ThinkingChunks]). A [Part.Thinking] is tagged with the
 * way and the endpoint it came from ([tag]), so it is replayed only to that endpoint.
 */
enum class ReasoningVia(val field: String?) {
    ReasoningContent("reasoning_content"),
    Reasoning("reasoning"),
    ThinkingChunks(null),
    ;

    fun tag(endpoint: String): String = "$PREFIX$name@$endpoint"

    companion object {
        private const val PREFIX = "reasoning-via:"

        /** The ways that use a message field, in the order a reply is searched. */
        val fields: List<ReasoningVia> = entries.filter { it.field != null }

        fun ofField(field: String?): ReasoningVia? =
            if (field == null) null else entries.firstOrNull { it.field == field }

        /** The way [opaque] was tagged with, when it was tagged for [endpoint]. */
        fun of(opaque: String?, endpoint: String): ReasoningVia? {
            if (opaque == null || !opaque.startsWith(PREFIX)) return null
            val name = opaque.removePrefix(PREFIX).substringBefore('@')
            return entries.firstOrNull { it.name == name }?.takeIf { opaque == it.tag(endpoint) }
        }
    }
}

/** The text and the thinking of a content array (`{type:"text"}` and `{type:"thinking"}` chunks). */
class ContentChunks private constructor(val thinking: String, val text: String) {
    companion object {
        fun of(array: JsonArray): ContentChunks {
            val thinking = StringBuilder()
            val text = StringBuilder()
            for (el in array) {
                val o = el as? JsonObject ?: continue
                when ((o["type"] as? JsonPrimitive)?.contentOrNull) {
                    "text" -> text.append(o.str("text"))
                    "thinking" -> when (val t = o["thinking"]) {
                        is JsonArray -> t.forEach { (it as? JsonObject)?.let { c -> thinking.append(c.str("text")) } }
                        else -> thinking.append((t as? JsonPrimitive)?.contentOrNull.orEmpty())
                    }
                }
            }
            return ContentChunks(thinking.toString(), text.toString())
        }

        private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }
}
