package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Accumulates a streamed Gemini reply: each SSE event is a whole `GenerateContentResponse` chunk,
 * read by [parse]; text is passed whole to [onText] as it grows, function calls are collected.
 */
internal class GeminiStream(
    private val onText: (String) -> Unit,
    private val parse: (String) -> ModelReply,
    private val parseUsage: (JsonElement?) -> Usage?,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val text = StringBuilder()
    private val thinking = StringBuilder()
    private val calls = mutableListOf<Part.ToolCall>()
    private var stop: StopReason? = null
    private var usage: Usage? = null

    fun accept(data: String) {
        val obj = try {
            json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            throw ModelError.BadResponse("流式响应不是合法 JSON", e)
        }
        parseUsage(obj["usageMetadata"])?.let { usage = it }
        // A chunk with only usage carries no candidate.
        if (obj["candidates"] == null && obj["promptFeedback"] == null) return
        val reply = parse(data)
        for (p in reply.parts) when (p) {
            is Part.Text -> { text.append(p.text); onText(text.toString()) }
            is Part.Thinking -> thinking.append(p.text)
            // Synthesized ids restart in each chunk; keep them unique over the whole reply.
            is Part.ToolCall -> calls += if (calls.any { it.id == p.id }) p.copy(id = "${p.id}-${calls.size}") else p
            else -> {}
        }
        stop = reply.stopReason
    }

    fun finish(): ModelReply {
        val reason = stop ?: throw ModelError.StreamCut()
        val parts = buildList {
            if (thinking.isNotEmpty()) add(Part.Thinking(thinking.toString()))
            if (text.isNotEmpty()) add(Part.Text(text.toString()))
            addAll(calls)
        }
        val stopReason = if (calls.isNotEmpty() && reason != StopReason.MaxTokens) StopReason.ToolUse else reason
        return ModelReply(parts, stopReason, usage)
    }
}
