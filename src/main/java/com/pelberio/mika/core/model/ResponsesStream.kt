package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Accumulates a streamed Responses reply: `response.output_text.delta` text (passed whole to
 * [onText]), finished output items, and the final `response.completed` / `response.incomplete`.
 * Reasoning items are kept as replayable output items in the first [Part.ToolCall]'s `opaque`.
 * In-band errors go through [errorOf].
 */
internal class ResponsesStream(
    private val onText: (String) -> Unit,
    private val errorOf: (code: String?, message: String, param: String?) -> ModelError?,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val text = StringBuilder()
    private val items = mutableListOf<JsonObject>()
    private var final: JsonObject? = null

    fun accept(line: String) {
        if (line.trim() == "[DONE]") return
        val obj = try {
            json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            throw ModelError.BadResponse("流式响应不是合法 JSON", e)
        }
        when (obj.str("type")) {
            "response.output_text.delta" -> obj.str("delta")?.let { text.append(it); onText(text.toString()) }
            "response.output_item.done" -> (obj["item"] as? JsonObject)?.let { items += it }
            "response.completed", "response.incomplete" -> final = obj["response"] as? JsonObject ?: JsonObject(emptyMap())
            "response.failed" -> {
                val err = (obj["response"] as? JsonObject)?.get("error") as? JsonObject
                throw fail(err?.str("code"), err?.str("message").orEmpty(), null)
            }
            "error" -> {
                val err = obj["error"] as? JsonObject ?: obj
                throw fail(err.str("code") ?: err.str("type"), err.str("message").orEmpty(), err.str("param"))
            }
        }
    }

    private fun fail(code: String?, message: String, param: String?): ModelError =
        errorOf(code, message, param) ?: ModelError.BadResponse(listOfNotNull(code, message).joinToString(": ").take(200))

    fun finish(): ModelReply {
        val response = final ?: throw ModelError.StreamCut()
        // Items come from the stream; a final response that lists its output is used when none did.
        val output = items.ifEmpty { (response["output"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>() }
        return reply(response, output, text.toString())
    }

    /** A reply given whole as one JSON response object. */
    fun fromBody(body: String): ModelReply {
        val response = try {
            json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw ModelError.BadResponse("响应不是合法 JSON", e)
        }
        (response["error"] as? JsonObject)?.let { throw fail(it.str("code"), it.str("message").orEmpty(), it.str("param")) }
        return reply(response, (response["output"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>(), "")
    }

    private fun reply(response: JsonObject, output: List<JsonObject>, streamed: String): ModelReply {
        val parts = mutableListOf<Part>()
        val replay = output.filter { it.str("type") == "reasoning" }
        output.filter { it.str("type") == "reasoning" }.forEach { r ->
            val summary = (r["summary"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("text") }
            if (summary.isNotEmpty()) parts += Part.Thinking(summary.joinToString("\n"))
        }
        val text = streamed.ifEmpty {
            output.filter { it.str("type") == "message" }.flatMap { (it["content"] as? JsonArray).orEmpty() }
                .mapNotNull { c -> (c as? JsonObject)?.takeIf { it.str("type") == "output_text" }?.str("text") }
                .joinToString("")
        }
        if (text.isNotEmpty()) parts += Part.Text(text)
        output.filter { it.str("type") == "function_call" }.forEachIndexed { i, c ->
            val name = c.str("name") ?: throw ModelError.BadResponse("function_call 缺少 name")
            val id = c.str("call_id") ?: c.str("id") ?: throw ModelError.BadResponse("function_call 缺少 call_id")
            val opaque = if (i == 0 && replay.isNotEmpty()) JsonArray(replay).toString() else null
            parts += Part.ToolCall(id, name, c.str("arguments")?.ifBlank { null } ?: "{}", opaque)
        }
        val incomplete = (response["incomplete_details"] as? JsonObject)?.str("reason")
        val stop = when {
            parts.any { it is Part.ToolCall } -> StopReason.ToolUse
            incomplete == "max_output_tokens" -> StopReason.MaxTokens
            incomplete != null -> StopReason.Other
            else -> StopReason.EndTurn
        }
        return ModelReply(parts, stop, usage(response["usage"] as? JsonObject))
    }

    private fun usage(u: JsonObject?): Usage? {
        u ?: return null
        fun n(o: JsonObject?, k: String) = (o?.get(k) as? JsonPrimitive)?.intOrNull
        val input = n(u, "input_tokens") ?: return null
        return Usage(
            input,
            n(u, "output_tokens") ?: 0,
            n(u["input_tokens_details"] as? JsonObject, "cached_tokens") ?: 0,
            n(u["output_tokens_details"] as? JsonObject, "reasoning_tokens") ?: 0,
        )
    }
}

/** The string value under [k], if it is a primitive. */
internal fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.contentOrNull
