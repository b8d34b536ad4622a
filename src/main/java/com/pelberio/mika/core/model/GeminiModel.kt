/*
 * Adapts the provider-neutral chat interface to Gemini's generateContent REST API, in both
 * blocking and server-sent-event streaming form. Each call runs buildRequest, then HttpSupport,
 * then parse. buildRequest folds system messages into systemInstruction, converts tool specs
 * through toolJson and sanitize, and turns the transcript into merged role runs through
 * buildContents, userParts, modelParts and modelPart. parse maps the response parts, finishReason
 * and usageMetadata into a ModelReply; it and parseUsage are also handed to GeminiStream so
 * streamed chunks decode the same way. Thought signatures that parse stores on ToolCall parts are
 * sent back by modelPart on the next turn.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Google Gemini 原生适配。
 *
 * engine / agent 只看得到 [ChatModel] / [StreamingChatModel]，不知道 provider。
 */
class GeminiModel(
    baseUrl: String = "https://generativelanguage.googleapis.com",
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val headers: Map<String, String> = emptyMap(),
    private val maxOutputTokens: Int? = null,
    private val reasoningEffort: String? = null,
) : StreamingChatModel {
    override val name = model

    /**
     * trimEnd('/') keeps a base URL given with a trailing slash from producing a double slash
     * before v1beta.
     */
    private val endpoint =
        baseUrl.trimEnd('/') + "/v1beta/models/$model:generateContent"
    /**
     * alt=sse makes the server answer with server-sent events, which GeminiStream consumes chunk
     * by chunk.
     */
    private val streamEndpoint =
        baseUrl.trimEnd('/') + "/v1beta/models/$model:streamGenerateContent?alt=sse"

    /**
     * Used only through parseToJsonElement, for tool schemas, call arguments and response bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 发送前从工具 schema 中剥掉的字段。 */
    private val rejectedKeys = setOf(
        "\$schema",
        "additionalProperties",
        "exclusiveMinimum",
        "exclusiveMaximum",
    )

    override suspend fun complete(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply {
        val request = buildRequest(system, messages, tools, streaming = false)
        // Any status outside 2xx becomes a ModelError built by mapError, which also receives the
        // Retry-After value.
        val (status, retryAfter, body) = HttpSupport.execute(http, request)
        return if (status !in 200..299) throw mapError(status, retryAfter, body)
        else parse(body)
    }

    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply {
        // The stream decoder reuses parse and parseUsage, so streamed and blocking replies follow
        // the same mapping rules.
        val stream = GeminiStream(onText, ::parse, ::parseUsage)
        val request = buildRequest(system, messages, tools, streaming = true)
        val (status, retryAfter, body) = HttpSupport.stream(http, request) { stream.accept(it) }
        if (status !in 200..299) throw mapError(status, retryAfter, body)
        // When HttpSupport.stream hands back a non-empty body, it is parsed as one complete
        // response and its text is delivered through onText in a single call; otherwise the reply
        // GeminiStream assembled from the chunks is returned.
        if (body.isNotEmpty()) {
            val reply = parse(body)   // 可能抛出 ModelError（如 SAFETY 拒答）
            val tail = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            if (tail.isNotEmpty()) onText(tail)
            return reply
        }
        return stream.finish()
    }

    /**
     * Example for sysText: system "A" plus one embedded system message with text parts "x" and "y"
     * gives "A\n\nx\ny"; blank entries are dropped, so with nothing left systemInstruction is
     * omitted.
     */
    private suspend fun buildRequest(system: String, messages: List<Message>, tools: List<ToolSpec>, streaming: Boolean): Request {

        // system 指令：传入 system + 所有内嵌 system 消息。
        val sysText = (listOf(system) + messages.filter { it.role == Role.System }
            .map { m -> m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text } })
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

        val payload = buildJsonObject {
            if (sysText.isNotBlank()) {
                put("systemInstruction", buildJsonObject {
                    putJsonArray("parts") { add(buildJsonObject { put("text", sysText) }) }
                })
            }
            if (tools.isNotEmpty()) {
                // All tools go into a single tools entry as one functionDeclarations array.
                put("tools", buildJsonArray {
                    add(buildJsonObject {
                        put("functionDeclarations", buildJsonArray {
                            tools.forEach { add(toolJson(it)) }
                        })
                    })
                })
            }
            put("contents", buildContents(messages))
            // generationConfig is sent only when at least one option is set. Example:
            // reasoningEffort "low" sends thinkingLevel "LOW" with includeThoughts true, while
            // "none" sends only thinkingBudget 0.
            if (maxOutputTokens != null || reasoningEffort != null) {
                put("generationConfig", buildJsonObject {
                    maxOutputTokens?.let { put("maxOutputTokens", it) }
                    reasoningEffort?.let { effort ->
                        putJsonObject("thinkingConfig") {
                            if (effort == "none") {
                                // none 档：thinking 预算置零。
                                put("thinkingBudget", 0)
                            } else {
                                // 其它档位按大写等级发送，并要求返回 thought 内容。
                                put("includeThoughts", true)
                                put("thinkingLevel", effort.uppercase())
                            }
                        }
                    }
                })
            }
        }

        val builder = Request.Builder()
            .url(if (streaming) streamEndpoint else endpoint)
            .withHeaders(headers)
            .header("x-goog-api-key", apiKey)
        // Reading coroutineContext here is why buildRequest has to be suspend.
        val protocol = InferenceProtocol.Gemini
        // 仅在追踪上下文中给请求挂上原始推理载荷。
        if (coroutineContext[TraceCall.Key] != null) {
            builder.tag(InferenceRequest::class.java, InferenceRequest(protocol, payload, protocol.provider))
        }
        return builder
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
    }

    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError =
        ModelHttp.geminiError(status, retryAfter, body, model)

    /**
     * 递归剥掉 [rejectedKeys] 中的键。
     *
     * `properties` 成员的键是属性名而非 schema 关键字，不剥，只递归清理其值。
     */
    private fun sanitize(el: JsonElement): JsonElement = when (el) {
        is JsonObject -> JsonObject(el.filterKeys { it !in rejectedKeys }
            .mapValues { (k, v) ->
                if (k == "properties" && v is JsonObject)
                    // Keys directly under properties are property names, so they are kept even if
                    // they match rejectedKeys; for example, a property called "$schema" survives
                    // while its value is still cleaned.
                    JsonObject(v.mapValues { sanitize(it.value) })
                else sanitize(v)
            })
        is JsonArray -> JsonArray(el.map { sanitize(it) })
        else -> el
    }

    private fun toolJson(t: ToolSpec) = buildJsonObject {
        put("name", t.name); put("description", t.description)
        // A schema that is not valid JSON throws IllegalArgumentException naming the tool, from
        // buildRequest, before any HTTP call is made.
        val schema = try {
            json.parseToJsonElement(t.parametersJsonSchema)
        } catch (e: Exception) {
            throw IllegalArgumentException("${t.name} 的参数 schema 不是合法 JSON", e)
        }.let(::sanitize)
        // 无参工具（properties 缺失或为空）整个 parameters 字段都不发。
        val hasProps = (schema as? JsonObject)?.get("properties").let {
            (it as? JsonObject)?.isNotEmpty() == true
        }
        // A schema such as {"type":"object"}, one with an empty properties object, or a non-object
        // schema sends no parameters field at all.
        if (hasProps) put("parameters", schema)
    }

    /**
     * 本轮副本 → Gemini `contents[]`。
     * [Role.Assistant] 出 `role:model` 的 part，其余出 `role:user` 的 part；
     * 工具结果出 `functionResponse` part（按 callId 关联到函数名）。
     * 相邻同 role 的条目合并进同一 content。
     */
    private fun buildContents(messages: List<Message>): JsonArray {
        // callId → 函数名（functionResponse 按 name 关联，不按 id 关联）
        val nameById = messages.flatMap { it.parts }.filterIsInstance<Part.ToolCall>()
            .associate { it.id to it.name }

        // Holds runs of consecutive same-role parts; emit appends to the last run when the role
        // matches, so a user message followed by a tool-result message becomes one user content.
        val out = mutableListOf<Pair<String, MutableList<JsonObject>>>()  // role(user/model) to parts
        fun emit(role: String, parts: List<JsonObject>) {
            // Skipping empty part lists means a message with nothing to send neither adds a
            // content nor splits a run.
            if (parts.isEmpty()) return
            val last = out.lastOrNull()
            if (last != null && last.first == role) last.second.addAll(parts)
            else out.add(role to parts.toMutableList())
        }

        for (m in messages) {
            if (m.role == Role.System) continue  // 已并入 systemInstruction
            // Every role other than Assistant and System, tool results included, is sent as user.
            val role = if (m.role == Role.Assistant) "model" else "user"
            val parts = if (role == "model") modelParts(m) else userParts(m, nameById)
            emit(role, parts)
        }

        return buildJsonArray {
            out.forEach { (role, parts) ->
                add(buildJsonObject {
                    put("role", role)
                    put("parts", JsonArray(parts))
                })
            }
        }
    }

    private fun userParts(m: Message, nameById: Map<String, String>): List<JsonObject> {
        val list = mutableListOf<JsonObject>()
        // 工具结果 = user role 的 functionResponse part（非独立 role）
        m.parts.filterIsInstance<Part.ToolResult>().forEach { tr ->
            list += buildJsonObject {
                putJsonObject("functionResponse") {
                    // The name comes from the matching ToolCall anywhere in the messages; with no
                    // match the callId itself is sent as the name.
                    put("name", nameById[tr.callId] ?: tr.callId)
                    putJsonObject("response") {
                        put("content", tr.content)
                        if (tr.isError) put("is_error", true)
                    }
                }
            }
        }
        // Tool results are added first, so within one message every functionResponse part comes
        // before its text and images, whatever their original order.
        m.parts.forEach { p ->
            when (p) {
                is Part.Text -> if (p.text.isNotEmpty()) list += buildJsonObject { put("text", p.text) }
                // Gemini 图片是 `inlineData {mimeType, data}`；无 vision 时退化成文本占位。
                is Part.Image -> list += if (capabilities.vision) buildJsonObject {
                    putJsonObject("inlineData") {
                        put("mimeType", p.mime); put("data", p.pngBase64)
                    }
                } else buildJsonObject {
                    // Without vision the image bytes are never sent; this fixed text takes their
                    // place.
                    put("text", "[screenshot omitted: the current model cannot see images]")
                }
                else -> {}
            }
        }
        return list
    }

    private fun modelParts(m: Message): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        // Compared by identity (===), so only this exact part may receive the placeholder
        // signature.
        val firstFunctionCall = m.parts.firstOrNull { it is Part.ToolCall }
        for (p in m.parts) {
            // Only Text and ToolCall parts are replayed on the model side; thinking, image and
            // tool-result parts are dropped here.
            when (p) {
                is Part.Text, is Part.ToolCall ->
                    modelPart(p, opaque = p === firstFunctionCall)?.let { out += it }
                else -> {}  // 不在模型侧
            }
        }
        return out
    }

    /**
     * 单个模型侧 part，带上可能存在的 `thoughtSignature`。
     *
     * 签名与 `functionCall` 同级（不在 `functionCall` 内），原样回放；
     * 消息中第一个无签名的 `functionCall` 贴占位签名。
     */
    private fun modelPart(p: Part, opaque: Boolean): JsonObject? = when (p) {
        is Part.Text -> if (p.text.isEmpty()) null
        else buildJsonObject { put("text", p.text) }
        is Part.ToolCall -> buildJsonObject {
            // A stored signature always wins; otherwise only the first call in the message gets
            // the fixed placeholder, and later unsigned calls carry no signature.
            val sig = p.opaque ?: if (opaque) "skip_thought_signature_validator" else null
            if (sig != null) put("thoughtSignature", sig)
            putJsonObject("functionCall") {
                put("name", p.name)
                // 非法参数 JSON 退化成空对象。
                val args = try {
                    // Arguments that are malformed, or valid JSON but not an object, fall back to
                    // an empty object.
                    json.parseToJsonElement(p.argsJson).jsonObject
                } catch (e: Exception) {
                    JsonObject(emptyMap())
                }
                put("args", args)
            }
        }
        else -> null
    }

    internal fun parse(text: String): ModelReply {
        try {
            val root = json.parseToJsonElement(text).jsonObject

            // promptFeedback.blockReason 存在即整体拒答。
            val blockReason = ((root["promptFeedback"] as? JsonObject)?.get("blockReason") as? JsonPrimitive)?.contentOrNull
            // Any blockReason refuses the whole reply, whatever the candidates contain.
            if (blockReason != null) throw ModelError.ContentRefused()

            // Only the first candidate is read; any others are ignored.
            val cand = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw ModelError.BadResponse("缺少 candidates")

            val parts = mutableListOf<Part>()
            val content = cand["content"] as? JsonObject
            // Counts every functionCall, with or without an id. Example: a second call named
            // "read" with no id gets "gemini-1-read".
            var callIdx = 0  // 函数调用无 provider id 时的合成键序号
            content?.get("parts")?.jsonArray?.forEach { el ->
                val po = el.jsonObject
                val fc = po["functionCall"] as? JsonObject
                val text = (po["text"] as? JsonPrimitive)?.contentOrNull
                // A part carrying both functionCall and text is treated as a call and its text is
                // ignored; parts with empty text are skipped.
                when {
                    fc != null -> {
                        val name = (fc["name"] as? JsonPrimitive)?.contentOrNull
                            ?: throw ModelError.BadResponse("functionCall 缺少 name")
                        val id = (fc["id"] as? JsonPrimitive)?.contentOrNull ?: "gemini-$callIdx-$name"
                        // 签名与该 functionCall 同级，原样保存以便下轮回放。
                        val signature = (po["thoughtSignature"] as? JsonPrimitive)?.contentOrNull
                        val args = fc["args"] ?: JsonObject(emptyMap())
                        parts += Part.ToolCall(id, name, args.toString(), signature)
                        callIdx++
                    }
                    !text.isNullOrEmpty() -> {
                        val isThought = (po["thought"] as? JsonPrimitive)?.booleanOrNull == true
                        parts += if (isThought) Part.Thinking(text) else Part.Text(text)
                    }
                }
            }

            // True when any text or tool call is present; thought parts alone do not count as
            // visible output.
            val hasNonThinking = parts.any { it !is Part.Thinking }
            val hasToolCall = callIdx > 0
            // Example: finishReason SAFETY with only thought parts throws ContentRefused, while
            // the same reason with some text returns StopReason.Other.
            val reason: StopReason = when (val finishReason = (cand["finishReason"] as? JsonPrimitive)?.contentOrNull) {
                "STOP" -> if (hasToolCall) StopReason.ToolUse else StopReason.EndTurn
                "MAX_TOKENS" -> StopReason.MaxTokens
                null -> if (hasToolCall) StopReason.ToolUse else StopReason.EndTurn
                // 安全 / 内容类拒绝：无可见输出时抛拒答，否则以 Other 结束。
                "SAFETY", "BLOCKLIST", "SPII", "RECITATION", "PROHIBITED_CONTENT" ->
                    if (!hasNonThinking) throw ModelError.ContentRefused()
                    else StopReason.Other
                // 未识别的非空 finishReason：有工具调用则 ToolUse，否则 Other。
                else -> if (hasToolCall && !finishReason.isNullOrEmpty()) StopReason.ToolUse else StopReason.Other
            }

            val usage = parseUsage(root["usageMetadata"])
            return ModelReply(parts, reason, usage)
        } catch (e: ModelError) {
            // ModelError passes through unchanged so refusals are not rewrapped; anything else,
            // such as malformed JSON or an unexpected shape, becomes BadResponse with a message
            // cut to 200 characters.
            throw e
        } catch (e: Exception) {
            throw ModelError.BadResponse(e.message.orEmpty().take(200), e)
        }
    }

    /**
     * Gemini usageMetadata → [Usage]。
     *
     * `thoughtsTokenCount` 另报，计入 output 并单独作为 reasoning 记账；
     * `cachedContentTokenCount` 直接映射为缓存读取量。
     */
    internal fun parseUsage(el: JsonElement?): Usage? {
        // Returns null when usageMetadata is absent, is not an object, or lacks promptTokenCount.
        val u = el as? JsonObject ?: return null
        fun n(key: String): Int? = (u[key] as? JsonPrimitive)?.intOrNull
        val inTok = n("promptTokenCount") ?: return null
        val thoughtToks = n("thoughtsTokenCount") ?: 0
        // Example: promptTokenCount 100, candidatesTokenCount 50, thoughtsTokenCount 20 and
        // cachedContentTokenCount 30 give Usage(100, 70, 30, 20).
        val outTok = (n("candidatesTokenCount") ?: 0) + thoughtToks
        val cached = n("cachedContentTokenCount") ?: 0
        return Usage(inTok, outTok, cached, thoughtToks)
    }
}
