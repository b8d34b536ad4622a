package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Accumulates a streamed Chat Completions reply (`data:` frames of `choices[0].delta`, ended by
 * `[DONE]`): text (passed whole to [onText] as it grows), reasoning, tool calls by index, usage.
 */
internal class OpenAiStream(
    private val onText: (String) -> Unit,
    private val usageOf: (JsonElement?) -> Usage?,
    private val thinking: (String, ReasoningVia) -> Part.Thinking,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val text = StringBuilder()
    private val reasoning = StringBuilder()
    private var via: ReasoningVia? = null
    private val calls = sortedMapOf<Int, Call>()
    private var finish: String? = null
    private var usage: Usage? = null
    private var done = false

    private class Call(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())

    fun accept(data: String) {
        if (data.trim() == "[DONE]") { done = true; return }
        val obj = try {
            json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            throw ModelError.BadResponse("流式响应不是合法 JSON", e)
        }
        obj["error"]?.let { throw ModelError.BadResponse(it.toString().take(200)) }
        usageOf(obj["usage"])?.let { usage = it }
        val choice = (obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
        (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { finish = it }
        val delta = choice["delta"] as? JsonObject ?: return
        ReasoningVia.fields.firstNotNullOfOrNull { v -> delta.str(v.field!!)?.takeIf { it.isNotEmpty() }?.let { v to it } }
            ?.let { (v, s) -> if (via == null) via = v; if (via == v) reasoning.append(s) }
        when (val c = delta["content"]) {
            is JsonPrimitive -> c.contentOrNull?.takeIf { it.isNotEmpty() }?.let { appendText(it) }
            is JsonArray -> ContentChunks.of(c).let { chunks ->
                if (chunks.thinking.isNotEmpty() && (via == null || via == ReasoningVia.ThinkingChunks)) {
                    via = ReasoningVia.ThinkingChunks; reasoning.append(chunks.thinking)
                }
                if (chunks.text.isNotEmpty()) appendText(chunks.text)
            }
            else -> {}
        }
        (delta["tool_calls"] as? JsonArray)?.forEach { el ->
            val tc = el as? JsonObject ?: return@forEach
            val call = calls.getOrPut((tc["index"] as? JsonPrimitive)?.intOrNull ?: calls.size) { Call() }
            tc.str("id")?.takeIf { it.isNotEmpty() }?.let { call.id = it }
            (tc["function"] as? JsonObject)?.let { fn ->
                fn.str("name")?.takeIf { it.isNotEmpty() }?.let { call.name = it }
                fn.str("arguments")?.let { call.args.append(it) }
            }
        }
    }

    private fun appendText(s: String) {
        text.append(s)
        onText(text.toString())
    }

    fun finish(): ModelReply {
        if (!done && finish == null) throw ModelError.StreamCut()
        val parts = mutableListOf<Part>()
        via?.let { if (reasoning.isNotEmpty()) parts += thinking(reasoning.toString(), it) }
        if (text.isNotEmpty()) parts += Part.Text(text.toString())
        calls.values.forEachIndexed { i, c ->
            if (c.name.isEmpty()) throw ModelError.BadResponse("工具调用流缺少名称")
            parts += Part.ToolCall(c.id.ifEmpty { "call_$i" }, c.name, c.args.toString().ifBlank { "{}" })
        }
        val stop = when (finish) {
            "tool_calls", "function_call" -> StopReason.ToolUse
            "length" -> StopReason.MaxTokens
            "stop" -> StopReason.EndTurn
            else -> if (calls.isNotEmpty()) StopReason.ToolUse else StopReason.Other
        }
        return LeakedToolMarkup.repair(ModelReply(parts, stop, usage))
    }

    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull
}
