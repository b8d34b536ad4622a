/*
 * Talks to an OpenAI-style chat completions endpoint over OkHttp. It turns a system prompt,
 * message history and tool specs into a JSON request, and turns the JSON or SSE reply back into a
 * ModelReply. complete sends a non-streaming request and parses one JSON body; if that body
 * instead starts like SSE events, it splits them with eventsOf and replays them through an
 * OpenAiStream. completeStreaming feeds frames to an OpenAiStream as they arrive, retries once
 * without stream_options on a matching 400, and falls back to complete when the endpoint rejects
 * streaming. Reasoning parts are tagged with this endpoint, so later turns replay only reasoning
 * that this endpoint produced.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI 兼容协议（`/chat/completions`）。
 *
 * 响应解析（都在 [parse]）：
 * 1. [JsonElement] 统一裹住再取：content 可能是字符串、分块数组或 JSON null。
 * 2. 先按 [ReasoningVia.fields] 从 message 上找思维链，再把 content 按数组抽出（文本 + 内嵌 thinking 块），
 *    两个来源同时存在就只取一份。
 * 3. finish_reason 不认识时：有工具调用记为 [StopReason.ToolUse]，否则落到 [StopReason.Other]。
 *
 * ## 思维链回传
 * 只回传当前端点产生的思维链，见 [replayable]。
 *
 * ## 提示词缓存
 * 走 [PromptCaching.Explicit] 的接入点：首条消息 + 最后一条可标记消息各挂一个 `cache_control`。
 */
class OpenAiCompatModel(
    baseUrl: String,
    private val apiKey: String?,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    /** 这个端点回传思维链所用的字段；null = 不声明。见 [ReasoningVia.ofField]。 */
    reasoningField: String? = null,
    /** 额外请求头。*/
    private val headers: Map<String, String> = emptyMap(),
    /** 顶层 `reasoning_effort`，null = 不发。*/
    private val reasoningEffort: String? = null,
) : StreamingChatModel {

    /** 补 /chat/completions 的完整端点。 */
    private val endpoint =
        baseUrl.trimEnd('/') + "/chat/completions"

    override val name get() = model

    /** 本端点声明的思维链协议；[replayable] 用它回传未打标的思维链。*/
    private val declaredVia = ReasoningVia.ofField(reasoningField)

    // 容错 json
    private val json = Json {
        // Unknown keys must be ignored so that extra provider fields do not break parsing of
        // responses or of tool parameter schemas.
        ignoreUnknownKeys = true
    }

    override suspend fun complete(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply {
        val resp = HttpSupport.execute(http, request(system, messages, tools, stream = false))
        // resp itself is kept, not just destructured, because the replay call below is made on it.
        val (status, retryAfter, body) = resp
        // Any non-2xx status is turned into an error before the body is looked at.
        if (status !in 200..299) throw mapError(status, retryAfter, body)
        // 网关可能无视 stream=false 而流式输出
        if (!looksLikeEvents(body)) return parse(body)
        // The empty text callback means replayed text is not forwarded anywhere; it only comes
        // back in the finished reply.
        val stream = OpenAiStream({ }, ::parseUsage, ::thinking)
        // eventsOf appends the end marker when it is missing, so the replayed sequence always ends
        // with a terminator, as a live stream would.
        resp.replay(eventsOf(body), stream::accept)
        return stream.finish()
    }

    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply {
        // These are vars because the retry below replaces both; a fresh OpenAiStream keeps frames
        // accepted during the rejected attempt out of the second one.
        var stream = OpenAiStream(onText, ::parseUsage, ::thinking)
        var resp = HttpSupport.stream(http, request(system, messages, tools, stream = true), stream::accept)
        // 不认 stream_options 的网关报 400：去掉它重来（usage 丢了不致命）
        if (resp.status == 400 && "stream_options" in resp.body) {
            stream = OpenAiStream(onText, ::parseUsage, ::thinking)
            resp = HttpSupport.stream(
                http,
                request(system, messages, tools, stream = true, includeUsage = false),
                stream::accept
            )
        }
        val (status, retryAfter, body) = resp
        // On success, a non-empty body is treated as a whole response; an empty body means every
        // frame already went through stream::accept.
        if (status in 200..299) {
            if (body.isNotEmpty()) {
                // 一次性给完的响应：内容不丢，文本一次性转给 onText
                val reply = parse(body)
                // Text parts are joined with no separator here, while assistantJson joins them
                // with a newline. onText is skipped when there is no text, for example a reply
                // that holds only tool calls.
                reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    .takeIf { it.isNotEmpty() }
                    ?.let(onText)
                return reply
            }
            // 逐帧到达的流：每帧已由 stream 即到即转发
            return stream.finish()
        }
        // 拒绝流式的端点：降级走 complete
        if (status != 400 || !body.contains("stream", ignoreCase = true)) throw mapError(status, retryAfter, body)
        // A second 400 that still names stream_options also contains "stream", so it lands here
        // too.
        val reply = complete(system, messages, tools)
        reply.parts.filterIsInstance<Part.Text>().joinToString("") { part -> part.text }
            .takeIf { it.isNotEmpty() }
            ?.let(onText)
        return reply
    }

    private suspend fun request(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        stream: Boolean,
        includeUsage: Boolean = true,
    ): Request {
        // 有工具时才回传思维链
        val hasTools = tools.isNotEmpty()
        // The system prompt always becomes the first wire message, ahead of any System-role
        // history messages, which serialize also emits with role "system".
        val wire = listOf(
            buildJsonObject {
                put("role", "system");
                put("content", system)
            },
        ) + messages.flatMap {
            serialize(
                it,
                hasTools
            )
        }
        // Marks are applied to the full list, so index 0, which withCacheMarks always marks, is
        // this system prompt.
        val messagesJson = if (capabilities.promptCaching == PromptCaching.Explicit)
            withCacheMarks(wire) else wire

        val body = buildJsonObject {
            put("model", model)
            reasoningEffort?.let { put("reasoning_effort", it) }
            put("messages", JsonArray(messagesJson))

            if (hasTools) {
                putJsonArray("tools") { tools.forEach { add(toolJson(it)) } }
            }
            if (stream) {
                put("stream", true)
                // include_usage asks for a usage frame in the stream; the retry path drops it by
                // passing includeUsage = false.
                if (includeUsage) putJsonObject("stream_options") { put("include_usage", true) }
            } else {
                put("stream", false)
            }
        }
        val builder = Request.Builder().url(endpoint)
            .withHeaders(headers)
            .header("Accept", if (stream) "text/event-stream" else "application/json")
        // The Authorization header is left out when the key is null or empty.
        if (!apiKey.isNullOrEmpty()) builder.header("Authorization", "Bearer $apiKey")
        // 只在追踪调用时把原始请求体挂到请求上
        val protocol = InferenceProtocol.Chat
        // The raw body is tagged only when a TraceCall is in the coroutine context; the tag is
        // keyed by InferenceRequest's class.
        if (coroutineContext[TraceCall.Key] != null) {
            builder.tag(InferenceRequest::class.java, InferenceRequest(protocol, body, protocol.provider))
        }
        // JsonObject.toString gives the compact JSON text that is sent as the POST body.
        return builder.post(body.toString().toRequestBody("application/json".toMediaType())).build()
    }

    /// 缓存标记：首条消息 + 最后一条可标记（角色可标记且 content 不为 null）的消息
    private fun withCacheMarks(wire: List<JsonObject>): List<JsonObject> {
        // lastIdx is -1 when nothing qualifies, so only index 0 is marked. Assistant messages can
        // never be chosen. Example: [system, user, assistant, tool] marks indexes 0 and 3.
        val lastIdx = wire.indexOfLast { (it["role"] as? JsonPrimitive)?.contentOrNull in MARKABLE_ROLES && it["content"] !is JsonNull }
        return wire.mapIndexed { i, m -> if (i == 0 || i == lastIdx) m.marked() else m }
    }

    private fun JsonObject.marked(): JsonObject {
        // String content becomes a single text block and array content is kept as it is; null or
        // missing content leaves the message unchanged.
        val parts: List<JsonObject> = when (val c = this["content"]) {
            is JsonPrimitive -> listOf(buildJsonObject {
                put("type", "text"); put(
                "text",
                c.content
            )
            })
            is JsonArray -> c.map { it.jsonObject }
            else -> return this
        }
        if (parts.isEmpty()) return this
        // Only the last block gets cache_control. Example: content "hi" becomes
        // [{"type":"text","text":"hi","cache_control":{"type":"ephemeral"}}].
        val tagged = parts.dropLast(1) + JsonObject(parts.last() + ("cache_control" to EPHEMERAL))
        return JsonObject(this + ("content" to JsonArray(tagged)))
    }

    /** 错误统一由 ModelHttp 处理 */
    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError {
        return ModelHttp.openAiError(status, retryAfter, body, model)
    }

    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("type", "function")
        putJsonObject("function") {
            put("name", t.name)
            put("description", t.description)
            // parametersJsonSchema 是上游给的 JSON 字符串 → 解析成结构嵌进来。
            // 解析不了就直接报错，不发出没有 schema 的工具。
            put("parameters", try {
                json.parseToJsonElement(t.parametersJsonSchema)
            } catch (e: Exception) {
                // This runs while the request is built, before any HTTP call, so a bad schema
                // aborts the whole call.
                throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e)
            })
        }
    }

    /**
     * Mika Message 映射到 OpenAI格式
     *
     * * assistant 消息交给 [assistantJson]。
     * * 每个 [Part.ToolResult] 拆成一条 **`role=tool`** 消息；文本与图片合成一条 system/user 消息。
     */
    private fun serialize(m: Message, replayReasoning: Boolean): List<JsonObject> {
        // An assistant message always maps to exactly one wire message, whatever parts it holds.
        if (m.role == Role.Assistant) return listOf(assistantJson(m, replayReasoning))

        val out = mutableListOf<JsonObject>()
        // tool 消息排在文本之前
        for (tr in m.parts.filterIsInstance<Part.ToolResult>()) {
            // Each ToolResult becomes its own role=tool message, in the order the parts appear.
            out += buildJsonObject {
                put("role", "tool")
                put("tool_call_id", tr.callId)
                put("content", tr.content)
            }
        }
        // Other part kinds in non-assistant messages, such as thinking or tool calls, are dropped.
        val payload = m.parts.filter { it is Part.Text || it is Part.Image }
        if (payload.isNotEmpty()) {
            // Every non-assistant role other than System is sent as "user".
            val role = if (m.role == Role.System) "system" else "user"
            // 多模态格式（数组）只在既真有图、模型又真能看时才用；否则退化成字符串，
            // 图片以占位文本代替，不传 image_url。
            val multimodal = payload.any { it is Part.Image } && capabilities.vision
            out += buildJsonObject {
                put("role", role)
                // Parts are joined with newlines. Example: Text "a" plus an image with vision off
                // gives "a\n[screenshot omitted: …]".
                if (!multimodal) put(
                    "content",
                    payload.joinToString("\n") { it.textOf() })
                else putJsonArray("content") {
                    payload.forEach { p ->
                        add(buildJsonObject {
                            if (p is Part.Image) {
                                put("type", "image_url")
                                putJsonObject("image_url") {
                                    put(
                                        "url",
                                        "data:${p.mime};base64,${p.pngBase64}"
                                    )
                                }
                            } else {
                                put("type", "text")
                                put("text", p.textOf())
                            }
                        })
                    }
                }
            }
        }
        return out
    }

    /** 文本原样；图片换成占位说明；其他为空串。*/
    private fun Part.textOf(): String = when (this) {
        is Part.Text -> text
        is Part.Image -> "[screenshot omitted: the current model cannot see images]"
        else -> ""
    }

    /**
     * assistant 一轮 → 一条 assistant 消息：content 是文本拼接，只有工具调用时为 JSON null；
     * 可回传的思维链按其 [ReasoningVia] 放进 content 数组或对应字段；工具调用放进 tool_calls。
     */
    private fun assistantJson(m: Message, replayReasoning: Boolean): JsonObject {
        // reasoning is null whenever there are no tools, so the branches below only see replayed
        // reasoning when tools exist.
        val reasoning = if(replayReasoning) replayable(m) else null
        val text = m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
        val calls = m.parts.filterIsInstance<Part.ToolCall>()
        return buildJsonObject {
            put("role", "assistant")
            when {
                // ThinkingChunks：思维链放回 content 数组里 { "type": "thinking" }
                reasoning?.second == ReasoningVia.ThinkingChunks -> {
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "thinking")
                            putJsonArray("thinking") {
                                addJsonObject {
                                    put("type", "text")
                                    put("text", reasoning.first)
                                }
                            }
                        }
                        if (text.isNotEmpty()) addJsonObject {
                            put("type", "text")
                            put("text", text)
                        }
                    }
                }
                // content is null only when there is no text and there are calls; with neither, an
                // empty string is sent.
                text.isEmpty() && calls.isNotEmpty() -> put("content", JsonNull)
                else -> put("content", text)
            }

            // 协议带字段的，思维链按该字段回传
            if (reasoning != null) reasoning.second.field?.let { put(it, reasoning.first) }
            if (calls.isNotEmpty()) {
                putJsonArray("tool_calls") {
                    calls.forEach { c ->
                        add(buildJsonObject {
                            put("id", c.id); put("type", "function")
                            // arguments is passed on as the raw JSON string stored on the call,
                            // not re-parsed.
                            putJsonObject("function") { put("name", c.name); put("arguments", c.argsJson) }
                        })
                    }
                }
            }
        }
    }

    /**
     * 取这轮可回传的思维链及其协议：先取打了本端点标记的；都没有时，若端点声明了 [declaredVia]，
     * 就回传未打标记的思维链。
     */
    private fun replayable(m: Message): Pair<String, ReasoningVia>? {
        val thinkings = m.parts.filterIsInstance<Part.Thinking>()
        // 标记认得这个端点的：全部拼起来，协议取第一份的
        val keep = thinkings.mapNotNull { t -> ReasoningVia.of(t.opaque, endpoint)?.let { t.text to it } }
        // Texts are joined with no separator and the protocol comes from the first part. Example:
        // tagged "a" and "b" give ("ab", protocol of "a").
        if (keep.isNotEmpty()) return keep.joinToString("") { it.first } to keep.first().second

        // 没打标记的：端点声明了协议才回传
        val field = declaredVia ?: return null
        // Only untagged parts count here; parts tagged for other endpoints are never replayed.
        val text = thinkings.filter { it.opaque == null }.joinToString("") { it.text }
        return if (text.isEmpty()) null else text to field
    }

    /**
     * 把一次性 JSON 响应收成 [ModelReply]：思维链先按字段嗅探，再看 content 分块（同来源只取一份），
     * 最后由 [LeakedToolMarkup.repair] 补提取文本里泄漏的工具标记。
     */
    private fun parse(text: String): ModelReply = try {
        val root = json.parseToJsonElement(text).jsonObject
        // Only the first choice is read; any others are ignored.
        val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw ModelError.BadResponse("缺少 choices")
        val msg = choice["message"]?.jsonObject
            ?: throw ModelError.BadResponse("缺少 message")

        val parts = mutableListOf<Part>()
        // 只取第一个非空字段
        ReasoningVia.fields
            .asSequence()
            .mapNotNull { via -> (msg[via.field!!] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { it to via } }
            .firstOrNull()
            ?.let { (s, via) -> parts += thinking(s, via) }

        // content：分块数组或字符串
        when (val content = msg["content"]) {
            is JsonArray ->
                ContentChunks.of(content).also {
                    // At this point parts can only hold field reasoning, so chunk thinking is used
                    // only when no field supplied reasoning.
                    if (it.thinking.isNotEmpty() && parts.isEmpty()) parts += thinking(it.thinking, ReasoningVia.ThinkingChunks)
                    if (it.text.isNotEmpty()) parts += Part.Text(it.text)
                }
            is JsonPrimitive -> content.contentOrNull?.takeIf { it.isNotEmpty() }?.let { parts += Part.Text(it) }
            else -> {}
        }

        (msg["tool_calls"] as? JsonArray)?.forEach { el ->
            val tc = el.jsonObject
            // A missing function, id or name throws here, and the catch below turns that into
            // BadResponse.
            val fn = tc["function"]!!.jsonObject
            val id = tc["id"]!!.jsonPrimitive.content
            val name = fn["name"]!!.jsonPrimitive.content
            // arguments 缺失、为 null 或为空白时按 "{}"
            val argsJson = fn["arguments"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() } ?: "{}"
            parts += Part.ToolCall(id, name, argsJson)
        }

        // Example: "content_filter" with no calls gives Other; a missing finish_reason with
        // tool_calls present gives ToolUse.
        val stop = when ((choice["finish_reason"] as? JsonPrimitive)?.contentOrNull) {
            "tool_calls", "function_call" -> StopReason.ToolUse
            "length" -> StopReason.MaxTokens
            "stop" -> StopReason.EndTurn
            else -> if (parts.any { it is Part.ToolCall }) StopReason.ToolUse else StopReason.Other
        }
        // 文本工具标记兜底补提取
        LeakedToolMarkup.repair(ModelReply(parts, stop, parseUsage(root["usage"])))
    } catch (e: ModelError) {
        // ModelErrors raised above pass through unwrapped. Any other exception becomes BadResponse
        // with its message cut to 200 characters.
        throw e
    } catch (e: Exception) {
        throw ModelError.BadResponse((e.message ?: "").take(200), e)
    }

    /** 给思维链打上本端点的标记。 */
    private fun thinking(text: String, via: ReasoningVia): Part.Thinking = Part.Thinking(text, via.tag(endpoint))

    /**
     * prompt_tokens 缺失时用 prompt_cache_hit_tokens + prompt_cache_miss_tokens 补；
     * 缓存取 prompt_tokens_details.cached_tokens 与 prompt_cache_hit_tokens 的较大值，不超过 prompt；
     * reasoning 限在 [0, completion]。
     */
    private fun parseUsage(el: JsonElement?): Usage? {
        // Returns null for a missing key, a non-primitive value or a value that is not an int.
        fun JsonObject?.int(k: String): Int? =
            (this?.get(k) as? JsonPrimitive)?.intOrNull

        val u = el as? JsonObject ?: return null
        val compHit = u.int("prompt_cache_hit_tokens")
        val compMiss = u.int("prompt_cache_miss_tokens")
        // Example: no prompt_tokens, hit 30 and miss 70 give prompt 100. If either is missing as
        // well, the whole usage is null.
        val prompt =
            u.int("prompt_tokens") ?: if (compHit != null && compMiss != null) compMiss + compHit
            else return null
        val completion = u.int("completion_tokens") ?: 0
        val cached = (u["prompt_tokens_details"] as? JsonObject).int("cached_tokens") ?: 0
        // Example: cached 40, hit 60 and prompt 50 give max 60, capped to 50.
        val cachedN = max(cached, compHit ?: 0).coerceAtMost(prompt)
        val reasoning = (u["completion_tokens_details"] as? JsonObject).int("reasoning_tokens") ?: 0
        // Example: reasoning 120 with completion 100 becomes 100, and a negative value becomes 0;
        // a missing completion gives 0, so reasoning becomes 0 too.
        val reasoningN = reasoning.coerceIn(0, completion)

        return Usage(prompt, completion, cachedN, reasoningN)
    }

    private fun looksLikeEvents(body: String): Boolean {
        // Leading whitespace and blank lines before the first field are tolerated.
        val t = body.trimStart()
        return t.startsWith("data:") || t.startsWith("event:")
    }

    /** 把一次性给完的 SSE 文本拆成事件数据：空行分隔事件，多行 data 以换行拼接，末尾保证有 [STREAM_DONE]。*/
    private fun eventsOf(body: String): List<String> {
        val events = mutableListOf<String>()
        val data = mutableListOf<String>()
        fun dispatch() {
            if (data.isNotEmpty()) {
                events += data.joinToString("\n")
                data.clear()
            }
        }
        // Only data: lines are kept; event:, id: and comment lines are skipped. Example: "data:
        // {a}\n\ndata: [DONE]" gives ["{a}", "[DONE]"].
        for (raw in body.lineSequence()) {
            if (raw.isEmpty()) {
                dispatch()
                continue
            }
            // One optional space after the colon is removed, as SSE allows.
            if (raw.startsWith("data:")) data += raw.removePrefix("data:").removePrefix(" ")
        }
        // Flushes a final event that has no trailing blank line.
        dispatch()
        // Only the last event is compared, and only for an exact match with the marker.
        if (events.lastOrNull() != STREAM_DONE) events += STREAM_DONE
        return events
    }

    private companion object {
        /** SSE 流的结束标记。 */
        const val STREAM_DONE = "[DONE]"

        /** 可挂缓存标记的角色。 */
        val MARKABLE_ROLES = setOf("system", "user", "tool")

        /**
         * A shared JsonObject that cannot be changed, safe to reuse in every marked block.
         */
        val EPHEMERAL = buildJsonObject { put("type", "ephemeral") }
    }
}
