/*
 * Parses the data payloads of an Anthropic Messages streaming response one event at a time and
 * assembles them into one reply. Call accept for each event in arrival order, then call finish
 * once the stream ends. accept keeps content blocks keyed by their index, along with the stop
 * reason and usage, and passes the visible text accumulated so far to onText. finish checks that
 * the stream ended properly and turns the blocks, in index order, into parts with a mapped stop
 * reason and usage.
 */
package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Anthropic Messages 流式响应的增量解析器。
 */
internal class AnthropicStream(
    private val endpoint: String,
    private val onText: (String) -> Unit,
    private val usageOf: (JsonElement?) -> Usage?,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The sorted map is keyed by block index, so finish emits parts in index order whatever order
     * the start events arrived in.
     */
    private val blocks = sortedMapOf<Int, Block>()
    private var reason: String? = null
    private var usage: JsonObject? = null
    private var stopped = false
    /**
     * Collects text from every text block. onText gets the whole text so far, not the fragment:
     * after "He" and then "llo" it receives "He", then "Hello". Thinking text is never added here.
     */
    private val visible = StringBuilder()

    fun accept(data: String) {
        // A payload that is not valid JSON, or is not a JSON object, becomes BadResponse.
        val obj = try {
            json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            throw ModelError.BadResponse("流式响应不是合法 JSON", e)
        }
        when (obj["type"].str()) {
            "message_start" -> usage = obj["message"].obj()?.get("usage") as? JsonObject
            "content_block_start" -> {
                // A start event that lacks an index, a block object or a type is skipped without
                // failing.
                val index = obj["index"].int() ?: return
                val block = obj["content_block"].obj() ?: return
                val type = block["type"].str() ?: return
                // 起始事件里可能已带有签名或文本,先写入块中
                blocks[index] = Block(
                    type = type,
                    id = block["id"].str().orEmpty(),
                    name = block["name"].str().orEmpty(),
                    initialInput = block["input"]?.toString() ?: "{}",
                    data = block["data"].str().orEmpty(),
                ).also { b ->
                    block["signature"].str()?.takeIf { it.isNotEmpty() }?.let { b.signature.append(it) }
                    block["text"].str()?.takeIf { it.isNotEmpty() }?.let {
                        b.text.append(it); visible.append(it); onText(visible.toString())
                    }
                }
            }
            "content_block_delta" -> {
                val index = obj["index"].int() ?: return
                // A delta whose index has no earlier start event is ignored.
                val block = blocks[index] ?: return
                val delta = obj["delta"].obj() ?: return
                // Thinking text goes only into the block, not into the visible text. Tool input
                // arrives as partial JSON strings, and unknown delta types fall through.
                when (delta["type"].str() ?: return) {
                    "text_delta" -> delta["text"].str()?.let {
                        block.text.append(it); visible.append(it); onText(visible.toString())
                    }
                    "thinking_delta" -> delta["thinking"].str()?.let { block.text.append(it) }
                    "input_json_delta" -> delta["partial_json"].str()?.let { block.input.append(it) }
                    "signature_delta" -> delta["signature"].str()?.let { block.signature.append(it) }
                }
            }
            "message_delta" -> {
                obj["delta"].obj()?.get("stop_reason").str()?.let { reason = it }
                // Merges only integer-valued usage fields over the usage from message_start, with
                // the later value winning: {input_tokens:10, output_tokens:1} plus
                // {output_tokens:42} keeps input_tokens 10 and sets output_tokens to 42.
                obj["usage"].obj()?.let { u ->
                    usage = JsonObject((usage ?: JsonObject(emptyMap())) +
                        u.filterValues { (it as? JsonPrimitive)?.intOrNull?.let { true } ?: false })
                }
            }
            "message_stop" -> stopped = true
            "error" -> {
                // The error JSON is cut to 200 characters for the message.
                throw ModelError.BadResponse(obj["error"].toString().take(200))
            }
            else -> {} // 其他事件(心跳、content_block_stop 等)静默忽略
        }
    }

    fun finish(): ModelReply {
        // The stream counts as finished if either message_stop arrived or a stop_reason was seen.
        if (!stopped && reason == null) throw ModelError.StreamCut()
        val parts = buildList {
            for (b in blocks.values) when (b.type) {
                "text" -> b.text.toString().takeIf { it.isNotEmpty() }?.let { add(Part.Text(it)) }
                "thinking" -> {
                    val text = b.text.toString()
                    // An empty signature becomes null, and a thinking block with neither text nor
                    // signature is dropped.
                    val signed = b.signature.toString().ifEmpty { null }?.let {
                        SignedThinking.signed(endpoint, it)
                    }
                    if (text.isNotEmpty() || signed != null) add(Part.Thinking(text, signed))
                }
                "redacted_thinking" -> if (b.data.isNotEmpty()) {
                    add(Part.Thinking("", SignedThinking.redacted(endpoint, b.data)))
                }
                "tool_use" -> {
                    if (b.id.isEmpty() || b.name.isEmpty())
                        throw ModelError.BadResponse("工具调用流缺少名称或编号")
                    // Streamed partial JSON takes precedence. If none arrived, the start event's
                    // input is used, which defaults to "{}".
                    val args = b.input.toString().ifEmpty { b.initialInput }
                    add(Part.ToolCall(b.id, b.name, args))
                }
            }
        }
        // A missing or unrecognised reason, such as when only message_stop arrived, maps to Other.
        return ModelReply(
            parts,
            when (reason) {
                "end_turn", "stop_sequence" -> StopReason.EndTurn
                "tool_use" -> StopReason.ToolUse
                "max_tokens" -> StopReason.MaxTokens
                else -> StopReason.Other
            },
            usageOf(usage),
        )
    }

    /**
     * The accumulator for one content block. id, name, initialInput and data are fixed at the
     * start event, while the builders grow with each delta.
     */
    private data class Block(
        val type: String,
        val id: String = "",
        val name: String = "",
        val text: StringBuilder = StringBuilder(),
        val input: StringBuilder = StringBuilder(),
        val initialInput: String = "{}",
        val signature: StringBuilder = StringBuilder(),
        val data: String = "", // redacted_thinking 编密块
    )

    /**
     * Each helper returns null for the wrong JSON shape, which is how accept skips malformed
     * fields instead of throwing.
     */
    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject
    private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull
}
