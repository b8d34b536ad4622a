/*
 * Sends chat requests to a messages endpoint over OkHttp, either as a single JSON exchange or as a
 * stream, and turns the answer into a ModelReply of parts, a stop reason and token usage. request
 * assembles the payload from merged system text, tool specs, messages built by buildMessages (with
 * userBlocks and assistantBlocks) and a thinking setting derived from reasoningEffort. Every send
 * goes through dropStaleThinking, which adds signatures the server rejected to the shared
 * staleThinking set; replays consults that set, so the retry and all later requests leave those
 * blocks out. Failed statuses become ModelError via mapError, and parse handles whole JSON bodies.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Anthropic Messages API（原生 /v1/messages）。
 *
 * - system：传入的 system 与 System 角色消息的文本合并为单块，带 cache_control。
 * - tools：每个工具带 input_schema，最后一个工具加 cache_control。
 * - 消息：仅在最后一条 user 消息的末块上加 cache_control。
 * - 响应：tool_use 块 → Part.ToolCall；stop_reason=tool_use → StopReason.ToolUse。
 */
class AnthropicModel(
    baseUrl: String = "https://api.anthropic.com",
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    /**
     * 输出上限。null = 用默认值（自适应思考 16000；其余 4096）。显式填了就原样使用。
     */
    maxTokens: Int? = null,
    /** 模型级额外请求头，原样加到每条 messages 请求。 */
    private val headers: Map<String, String> = emptyMap(),
    /**
     * 思考强度；null = 不设。
     *   - "none" → `thinking:{"type":"disabled"}`。
     *   - 其他值 → `thinking:{"type":"adaptive","display":"summarized"}` + `output_config.effort`（原样透传）。
     */
    private val reasoningEffort: String? = null,
    /**
     * 支持的 thinking.type 列表。非 null 且当前解析到的 type（disabled / adaptive）不在其内
     * → 不发 thinking 字段。null = 不限制。
     */
    private val thinkingTypes: List<String>? = null,
) : StreamingChatModel {

    private val endpoint: String = baseUrl.trimEnd('/') + "/v1/messages"
    /** 实际发往 API 的 thinking.type（disabled / adaptive）；null = 不发。 */
    private val thinkingType: String? = when (reasoningEffort) {
        // Worked case: effort "high" with thinkingTypes ["disabled"] resolves to "adaptive", which
        // is not in the list, so thinkingType is null, no thinking field is sent and maxTokens
        // defaults to 4096.
        null -> null
        "none" -> "disabled"
        else -> "adaptive"
    }?.takeIf { thinkingTypes == null || it in thinkingTypes }
    /** 显式 maxTokens 原样尊重；缺省按档位（自适应思考 16000 / 其余 4096）。 */
    private val maxTokens: Int = maxTokens ?: if (thinkingType == "adaptive") 16000 else 4096
    /**
     * ignoreUnknownKeys lets response objects carry fields this code does not read. The same
     * instance also parses tool schemas and tool-call arguments.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One shared cache_control value is reused for the system block, the last tool and the last
     * user block. JsonObject is an immutable map, so sharing it is harmless.
     */
    private val ephemeral = buildJsonObject { put("type", "ephemeral") }
    /** 服务端判定为绑定到其他会话的思考签名；本实例生命周期内不再回放。 */
    private val staleThinking = ConcurrentHashMap.newKeySet<String>()

    /**
     * The model id doubles as this instance's name and is the value sent as "model" in every
     * payload.
     */
    override val name: String get() = model

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        // The request is built inside the lambda, so a retry rebuilds it and sees the updated
        // staleThinking set.
        val resp = dropStaleThinking(messages) { HttpSupport.execute(http, request(system, messages, tools, streaming = false)) }
        if (resp.status !in 200..299) throw mapError(resp.status, resp.retryAfter, resp.body)
        return parse(resp.body)
    }

    override suspend fun completeStreaming(
        system: String, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit,
    ): ModelReply {
        // The accumulator receives each streamed chunk through accept. It normalizes usage with
        // the same parseUsage as the non-streaming path.
        val accumulator = AnthropicStream(endpoint, onText, ::parseUsage)
        val resp = dropStaleThinking(messages) {
            HttpSupport.stream(http, request(system, messages, tools, streaming = true), accumulator::accept)
        }
        // The status is checked only after the stream call returns, and an error body is read from
        // resp.body.
        if (resp.status !in 200..299) throw mapError(resp.status, resp.retryAfter, resp.body)
        // 响应体非空说明服务器回了整包 JSON：按普通响应解析，并补发一次完整文本。
        if (resp.body.isNotEmpty()) {
            val reply = parse(resp.body)
            val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            if (text.isNotEmpty()) onText(text)
            return reply
        }
        // With an empty body the reply comes from what the accumulator collected during streaming.
        return accumulator.finish()
    }

    /**
     * 发送请求；若服务端以 400「bound to a different conversation」拒绝回放的思考块，
     * 把本次回放的签名记入 [staleThinking] 后重发一次（此时这些块不再回放）。
     * 没有新签名可剔除时不重试，直接返回原响应。
     */
    private suspend fun dropStaleThinking(
        messages: List<Message>,
        send: suspend () -> RawResponse,
    ): RawResponse {
        // This runs before sending and uses the same replays test as request. It therefore
        // collects exactly the signatures the first attempt carries.
        val replayed = messages.filter { it.role == Role.Assistant }.flatMap { it.parts }
            .filterIsInstance<Part.Thinking>().filter { replays(it) }.mapNotNull { it.opaque }
        val resp = send()
        // addAll is true only if at least one signature is newly recorded. A repeat rejection with
        // nothing new to drop returns the response instead of retrying again, so there is at most
        // one retry.
        if (resp.status == 400 && "bound to a different conversation" in resp.body &&
            staleThinking.addAll(replayed)) return send()
        return resp
    }

    /** 该思考块此刻会被 request() 回放（以 [request] 同一判据）。 */
    private fun replays(p: Part.Thinking): Boolean {
        // A thinking part without an opaque value is never replayed.
        val fp = p.opaque ?: return false
        // No thinking blocks are replayed while thinking is disabled. A block must also not be in
        // staleThinking and must produce a block from SignedThinking for this endpoint.
        return thinkingType != "disabled" && fp !in staleThinking &&
            SignedThinking.block(p, endpoint) != null
    }

    private suspend fun request(
        system: String, messages: List<Message>, tools: List<ToolSpec>, streaming: Boolean,
    ): Request {
        // Empty texts are removed before joining. Example: system "A" plus a System message with
        // texts "B" and "C" gives "A\n\nB\nC". An empty system with no System messages gives "",
        // and no system field is sent.
        val sysText = (listOf(system) + messages.filter { it.role == Role.System }.map { m ->
            m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
        }).filter { it.isNotEmpty() }.joinToString("\n\n")

        val payload = buildJsonObject {
            put("model", model); put("max_tokens", maxTokens)
            if (streaming) put("stream", true)
            // isNotBlank also omits text made only of whitespace, which the earlier isNotEmpty
            // filter keeps.
            if (sysText.isNotBlank()) {
                putJsonArray("system") {
                    add(buildJsonObject { put("type", "text"); put("text", sysText); put("cache_control", ephemeral) })
                }
            }
            if (tools.isNotEmpty()) putJsonArray("tools") {
                // Only the tool at lastIndex is marked, so the cache point sits after the whole
                // tool list.
                tools.forEachIndexed { i, t -> add(toolJson(t, last = i == tools.lastIndex)) }
            }
            put("messages", buildMessages(messages))
            // - disabled：关闭思考；
            // - adaptive：自适应思考 + display=summarized + output_config.effort；
            // - null：不发 thinking 字段。
            when (thinkingType) {
                "disabled" -> putJsonObject("thinking") { put("type", "disabled") }
                "adaptive" -> {
                    putJsonObject("thinking") { put("type", "adaptive"); put("display", "summarized") }
                    // This branch runs only when thinkingType is "adaptive", which requires a
                    // non-null reasoningEffort.
                    putJsonObject("output_config") { put("effort", reasoningEffort) }
                }
            }
        }
        // OkHttp's header replaces any same-named value, so the key and version set here win over
        // custom headers with those names.
        val builder = Request.Builder().url(endpoint).withHeaders(headers)
            .header("x-api-key", apiKey).header("anthropic-version", "2023-06-01")
        val protocol = InferenceProtocol.Anthropic
        // 处于追踪调用中时，把请求体挂到 Request 的 tag 上
        if (coroutineContext[TraceCall.Key] != null) {
            // The payload is attached as a tag only inside a TraceCall context. Outside tracing
            // the request carries no tag.
            builder.tag(InferenceRequest::class.java, InferenceRequest(protocol, payload, protocol.provider))
        }
        return builder.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
    }

    /** 错误归一（401/403 鉴权；402 / credit 额度；429 速率；413 / 正文提示上下文过长；404 模型不存在；5xx 服务端）。 */
    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError =
        ModelAccessErrors.of(status, body, model) ?: when {
            status == 401 || status == 403 -> ModelError.Auth()
            status == 402 || body.contains("credit balance is too low") -> ModelError.QuotaExceeded()
            status == 429 -> ModelError.RateLimited(HttpSupport.retryAfterMs(retryAfter))
            status == 413 || body.contains("prompt is too long") -> ModelError.ContextTooLong()
            status == 404 -> ModelError.ModelNotFound(model, ModelAccessErrors.jsonDetail(body))
            // 过载（529 / overloaded_error）
            status == 529 || body.contains("overloaded_error") -> ModelError.Server(529)
            status in 500..599 -> ModelError.Server(status)
            else -> ModelError.BadResponse("HTTP $status ${body.take(200)}")
        }

    private fun toolJson(t: ToolSpec, last: Boolean): JsonObject = buildJsonObject {
        put("name", t.name); put("description", t.description)
        // schema 不是合法 JSON 时直接报错。
        put("input_schema", try { json.parseToJsonElement(t.parametersJsonSchema) }
            catch (e: Exception) { throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e) })
        // The last flag comes from the caller comparing the index with lastIndex.
        if (last) put("cache_control", ephemeral)
    }

    /** messages 构建：跳过 System 消息，连续同 role 的内容块合并；最后一条 user 消息的末块加 cache_control。 */
    private fun buildMessages(messages: List<Message>): JsonArray {
        // This list is ordered, with adjacent entries of the same role already merged, so the
        // output alternates roles.
        val out = mutableListOf<Pair<String, MutableList<JsonObject>>>()   // role → content blocks
        for (m in messages) {
            if (m.role == Role.System) continue
            // Every role other than Assistant and System is sent as "user".
            val role = if (m.role == Role.Assistant) "assistant" else "user"
            val blocks = if (role == "assistant") assistantBlocks(m) else userBlocks(m)
            // Messages with no blocks are dropped before merging. For example, user, empty
            // assistant, user collapses into one user entry.
            if (blocks.isEmpty()) continue
            val last = out.lastOrNull()
            if (last?.first == role) {
                last.second.addAll(blocks)
            } else {
                out.add(role to blocks.toMutableList())
            }
        }
        // The result is -1 when there is no user entry, and then nothing is marked. Entries are
        // never empty, so last() cannot fail.
        val lastUserIdx = out.indexOfLast { it.first == "user" }
        return buildJsonArray {
            out.forEachIndexed { idx, (role, blocks) ->
                val adjusted = if (idx == lastUserIdx) {
                    // 末块加上 cache_control。
                    blocks.dropLast(1) + JsonObject(blocks.last() + ("cache_control" to ephemeral))
                } else blocks
                add(buildJsonObject { put("role", role); put("content", JsonArray(adjusted)) })
            }
        }
    }

    /** user 消息的内容块：tool_result 在前 → 文本/图。 */
    private fun userBlocks(m: Message): List<JsonObject> {
        // Tool results go first. Parts [Text, ToolResult] become [tool_result, text].
        val toolResults = m.parts.filterIsInstance<Part.ToolResult>().map { tr ->
            buildJsonObject {
                put("type", "tool_result"); put("tool_use_id", tr.callId)
                put("content", tr.content); put("is_error", tr.isError)
            }
        }
        val normal = m.parts.mapNotNull { part ->
            when (part) {
                is Part.Text -> buildJsonObject { put("type", "text"); put("text", part.text) }
                is Part.Image -> if (capabilities.vision) buildJsonObject {
                    put("type", "image")
                    putJsonObject("source") {
                        put("type", "base64"); put("media_type", part.mime); put("data", part.pngBase64)
                    }
                } else buildJsonObject {
                    put("type", "text")
                    put("text", "[screenshot omitted: the current model cannot see images]")
                }
                else -> null
            }
        }
        return toolResults + normal
    }

    /** assistant 消息的内容块，按原顺序：可回放的签名思考、非空文本、tool_use。 */
    private fun assistantBlocks(m: Message): List<JsonObject> = m.parts.mapNotNull { part ->
        when (part) {
            // 原样回传签名块；不可回放的丢弃。
            is Part.Thinking -> if (replays(part)) SignedThinking.block(part, endpoint) else null
            is Part.Text -> if (part.text.isNotEmpty()) buildJsonObject { put("type", "text"); put("text", part.text) } else null
            is Part.ToolCall -> buildJsonObject {
                put("type", "tool_use"); put("id", part.id); put("name", part.name)
                // Argument JSON that is invalid or not an object is sent as an empty input object
                // instead of failing the request.
                put("input", try { json.parseToJsonElement(part.argsJson).jsonObject } catch (e: Exception) { JsonObject(emptyMap()) })
            }
            else -> null
        }
    }

    private fun parse(text: String): ModelReply {
        try {
            val root = json.parseToJsonElement(text).jsonObject
            // A missing content array is a ModelError, which the first catch rethrows unchanged.
            val content = root["content"]?.jsonArray ?: throw ModelError.BadResponse("缺少 content")
            val parts = mutableListOf<Part>()
            // Unknown block types are skipped. A tool_use without id or name throws, and the outer
            // catch turns that into BadResponse.
            for (block in content) {
                val b = block.jsonObject
                when (b["type"]?.jsonPrimitive?.contentOrNull) {
                    "text" -> b["text"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) parts.add(Part.Text(it)) }
                    // 有 signature 的思考块按端点签名留存；无 signature 的 opaque=null，不回放。
                    "thinking" -> {
                        val t = (b["thinking"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                        val sig = (b["signature"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
                        // A thinking block with neither text nor signature is dropped.
                        if (t.isNotEmpty() || sig != null) parts.add(Part.Thinking(t, sig?.let { SignedThinking.signed(endpoint, it) }))
                    }
                    "redacted_thinking" -> {
                        val d = (b["data"] as? JsonPrimitive)?.contentOrNull
                        // Redacted thinking keeps empty text and stores only the opaque data for
                        // replay.
                        if (!d.isNullOrEmpty()) parts.add(Part.Thinking("", SignedThinking.redacted(endpoint, d)))
                    }
                    "tool_use" -> parts.add(Part.ToolCall(
                        id = b["id"]!!.jsonPrimitive.content, name = b["name"]!!.jsonPrimitive.content,
                        argsJson = (b["input"] ?: JsonObject(emptyMap())).toString(),
                    ))
                }   // 其他块类型忽略
            }
            // A missing or unrecognized stop_reason maps to Other.
            val stopReason = when ((root["stop_reason"] as? JsonPrimitive)?.contentOrNull) {
                "tool_use" -> StopReason.ToolUse
                "max_tokens" -> StopReason.MaxTokens
                "end_turn", "stop_sequence" -> StopReason.EndTurn
                else -> StopReason.Other
            }
            return ModelReply(parts, stopReason, parseUsage(root["usage"]))
        } catch (e: ModelError) { throw e }
          catch (e: Exception) { throw ModelError.BadResponse((e.message ?: "").take(200), e) }
    }

    /** usage → 归一 [Usage]：总输入（input_tokens + 缓存读 + 缓存写）/ 输出 + 缓存命中量。缺 usage 或 input_tokens → null。 */
    private fun parseUsage(el: JsonElement?): Usage? {
        val o = el as? JsonObject ?: return null
        fun n(key: String) = (o[key] as? JsonPrimitive)?.intOrNull
        // Without input_tokens the whole usage is null, even if other counts are present.
        val input = n("input_tokens") ?: return null
        val cached = n("cache_read_input_tokens") ?: 0
        val cacheWrite = n("cache_creation_input_tokens") ?: 0
        // Example: input 10, cache read 100, cache write 5 and output 20 give Usage(115, 20, 100).
        return Usage(input + cached + cacheWrite, n("output_tokens") ?: 0, cached)
    }
}
