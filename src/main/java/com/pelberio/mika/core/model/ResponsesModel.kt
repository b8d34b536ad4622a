package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The OpenAI **Responses** wire: `POST /responses`, streamed as SSE. A `ToolCall` carries the
 * output items to replay in `opaque`; they are echoed back verbatim on the next request.
 */
class ResponsesModel(
    baseUrl: String,
    private val token: BearerToken,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val chatGptPlan: Boolean = false,
    private val headers: Map<String, String> = emptyMap(),
    /** Null means don't send `reasoning`, keeping the model default. */
    private val reasoningEffort: String? = null,
    /** Account named in the 403 plan error; null when there is none. */
    private val accountLogin: String? = null,
) : StreamingChatModel {

    private val endpoint = baseUrl.trim().trimEnd('/') + "/responses"
    private val json = Json { ignoreUnknownKeys = true }

    override val name: String = model

    override suspend fun complete(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply = completeStreaming(system, messages, tools) {}

    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply {
        var wantReasoning = true
        var refreshed = false
        while (true) {
            // A fresh accumulator per attempt, so a replayed request starts from nothing.
            val stream = ResponsesStream(onText, ::errorOf)
            val (status, retryAfter, body) = HttpSupport.stream(
                http,
                request(token.get(refreshed), system, messages, tools, wantReasoning),
            ) { line -> stream.accept(line) }

            if (status !in 200..299) {
                val err = errorBody(body)
                // Only one refresh per call: `refreshed` stops a second 401 from looping, and
                // `token.get(refreshed)` is then asked for the refreshed token.
                if (status == 401 && token.refreshable && !refreshed) { refreshed = true; continue }
                // A rejected `include` directive is dropped once and the request retried.
                if (status == 400 && wantReasoning && (err?.param == "include" || ENCRYPTED_REASONING in body)) {
                    // Clearing `wantReasoning` makes this fallback fire at most once. With the 401
                    // retry, a call sends at most three requests.
                    wantReasoning = false; continue
                }
                throw httpError(status, retryAfter, body, err)
            }
            // A non-empty body on success is parsed whole by `fromBody`. Its text then reaches
            // `onText` in one joined call. Otherwise the reply comes from the lines already fed to
            // `accept`.
            return if (body.isNotEmpty()) stream.fromBody(body).also { reply ->
                // Surface the reply's text through onText as well.
                reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    .takeIf { it.isNotEmpty() }?.let(onText)
            } else stream.finish()
        }
    }

    // ── wire ─────────────────────────────────────────────────────────────

    /**
     * `instructions` carries the system prompt. `type:"function"`, `store:false`, `stream:true`.
     * `reasoning.effort` follows the configured effort; `include` asks for the encrypted
     * `reasoning.encrypted_content` item so it can be echoed back.
     */
    internal fun body(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        includeReasoning: Boolean = true,
    ): JsonObject = buildJsonObject {
        put("model", model)
        if (system.isNotEmpty()) put("instructions", system)
        // One message can expand to several input items, or to none when it has no usable parts.
        put("input", JsonArray(messages.flatMap(::serialize)))
        if (tools.isNotEmpty()) putJsonArray("tools") { tools.forEach { add(toolJson(it)) } }
        // With `store` false, each request carries the full history, including the replayed opaque
        // items.
        put("store", false)
        put("stream", true)
        reasoningEffort?.let { effort ->
            putJsonObject("reasoning") { put("effort", effort) }
        }
        if (includeReasoning) {
            putJsonArray("include") { add(ENCRYPTED_REASONING) }
        }
    }

    private suspend fun request(
        bearer: String?,
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        includeReasoning: Boolean,
    ): Request {
        val json = body(system, messages, tools, includeReasoning)
        // Endpoint kind falls out of what the caller told us: the ChatGPT path vs a
        // user-configured base vs the OpenAI official host. Built only while recording.
        val endpointKind = if (coroutineContext[TraceCall]!= null) when {
            chatGptPlan -> "openai"
            endpoint.toHttpUrlOrNull()?.host == "api.openai.com" -> "openai"
            else -> "openai_compatible"
        } else null
        return Request.Builder().url(endpoint).withHeaders(headers).apply {
            // A null or empty bearer sends no `Authorization` header at all, rather than an empty
            // `Bearer `.
            if (!bearer.isNullOrEmpty()) header("Authorization", "Bearer $bearer")
            header("Accept", "text/event-stream")
            endpointKind?.let {
                tag(InferenceRequest::class.java, InferenceRequest(InferenceProtocol.Responses, json, it))
            }
        }
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
    }

    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("type", "function")
        put("name", t.name)
        put("description", t.description)
        put("parameters", try {
            json.parseToJsonElement(t.parametersJsonSchema)
        } catch (e: Exception) {
            // A schema that does not parse fails the whole request, naming the tool, rather than
            // sending the tool without parameters.
            throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e)
        })
        // `strict` would forbid optional properties.
        put("strict", false)
    }

    private fun serialize(m: Message): List<JsonObject> {
        if (m.role == Role.Assistant) return assistantItems(m)
        val out = mutableListOf<JsonObject>()
        // Tool results are emitted before the message's own text and images, each as its own
        // `function_call_output` item.
        m.parts.filterIsInstance<Part.ToolResult>().forEach { r ->
            out += buildJsonObject {
                put("type", "function_call_output"); put("call_id", r.callId); put("output", r.content)
            }
        }
        val content = m.parts.filter { it is Part.Text || it is Part.Image }
        if (content.isNotEmpty()) out += buildJsonObject {
            put("type", "message")
            // Responses has no `system` role; the closest equivalent is `developer`.
            put("role", if (m.role == Role.System) "developer" else "user")
            putJsonArray("content") {
                content.forEach { p ->
                    addJsonObject {
                        // Images go out only when `capabilities.vision` is set; otherwise the
                        // placeholder text replaces them.
                        if (p is Part.Image && capabilities.vision) {
                            put("type", "input_image")
                            put("image_url", "data:${p.mime};base64,${p.pngBase64}")
                        } else {
                            // An image the model cannot see is replaced by a text placeholder.
                            put("type", "input_text")
                            put("text", if (p is Part.Text) p.text else IMAGE_OMITTED)
                        }
                    }
                }
            }
        }
        return out
    }

    /** Rebuild the assistant turn: the replayed opaque output items first, then its text, then its
     *  function calls. */
    private fun assistantItems(m: Message): List<JsonObject> {
        val calls = m.parts.filterIsInstance<Part.ToolCall>()
        val replayed = calls.mapNotNull { it.opaque }.flatMap {
            // Opaque data that fails to parse, is not an array, or holds non-object elements is
            // silently dropped rather than failing the request.
            runCatching { json.parseToJsonElement(it) as? JsonArray }.getOrNull().orEmpty()
                .filterIsInstance<JsonObject>()
        }
        // Order is fixed: replayed items, then one joined text message, then every call, even when
        // that call was also replayed.
        return buildList {
            addAll(replayed)
            // Several text parts become one `output_text` joined by newlines. An all-empty result
            // adds no message.
            m.parts.filterIsInstance<Part.Text>()
                .joinToString("\n") { it.text }.takeIf { it.isNotEmpty() }
                ?.let { text ->
                    add(buildJsonObject {
                        put("type", "message"); put("role", "assistant")
                        putJsonArray("content") {
                            addJsonObject { put("type", "output_text"); put("text", text) }
                        }
                    })
                }
            calls.forEach { c ->
                add(buildJsonObject {
                    put("type", "function_call")
                    put("call_id", c.id)
                    put("name", c.name)
                    put("arguments", c.argsJson)
                })
            }
        }
    }

    // ── errors ───────────────────────────────────────────────────────────

    data class ErrorBody(val code: String?, val message: String, val param: String?)

    private fun errorBody(body: String): ErrorBody? {
        /**
         * A body that is not a JSON object yields null, so the status code alone decides the
         * error.
         */
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        (obj["error"] as? JsonObject)?.let { err ->
            return ErrorBody(err.str("code") ?: err.str("type"), err.str("message").orEmpty(), err.str("param"))
        }
        // FastAPI-style `{"detail": ...}` bodies.
        obj.str("detail")?.let { return ErrorBody(null, it, null) }
        return null
    }

    /**
     * In-band error codes on the Responses wire, shared by the stream `error` event and the same
     * code wrapped in an HTTP body. Unknown codes yield null.
     */
    fun errorOf(code: String?, message: String, param: String?): ModelError? = when (code) {
        "model_not_found" ->
            ModelError.ModelNotFound(model, ModelAccessErrors.clip(message))
        "insufficient_quota" -> ModelError.QuotaExceeded()
        "context_length_exceeded" -> ModelError.ContextTooLong()
        "rate_limit_exceeded" -> if (chatGptPlan) ModelError.ChatGptLimitReached()
        else ModelError.RateLimited(null)
        "server_error" -> ModelError.Server(500)
        "chatpass_v2_invalid_authorization_context",
        "chatpass_v2_scope_not_authorized",
        -> ModelError.Auth()
        "subscription_sharing_usage_limit_exceeded" -> ModelError.ChatGptLimitReached()
        "subscription_sharing_usage_unavailable", "subscription_sharing_user_unavailable" ->
            ModelError.Server(503)
        "subscription_sharing_invalid_user" -> ModelError.Auth()
        "subscription_sharing_route_not_supported" ->
            ModelError.BadResponse("服务端不支持这个接口")
        "subscription_sharing_unsupported_capability" ->
            ModelError.BadResponse("服务端不支持请求里的 ${param ?: "某项内容"}")
        "subscription_sharing_user_not_eligible" ->
            ModelError.ChatGptNotEligible(message.take(200))
        else -> null
    }

    private fun httpError(status: Int, retryAfter: String?, body: String, err: ErrorBody?): ModelError {
        // Whatever the status, a recognised in-band code takes precedence.
        err?.code?.let { code -> errorOf(code, err.message, err.param)?.let { return it } }
        // A 403 with a known account names that account in the error.
        if (status == 403 && accountLogin != null) {
            // The server message is cut to 200 characters.
            return ModelError.AccountPlanNotAllowed(accountLogin, err?.message.orEmpty().take(200))
        }
        // Model-access errors are recognised from the body before the plain status mapping below,
        // so a 403 or 404 about model access is not reported as a generic one.
        ModelAccessErrors.of(status, body, model)?.let { return it }
        if (status == 401) return ModelError.Auth()
        if (status == 403) return if (chatGptPlan)
            ModelError.ChatGptNotEligible(err?.message.orEmpty().take(200)) else ModelError.Auth()
        if (status == 429) return if (chatGptPlan) ModelError.ChatGptLimitReached()
        else ModelError.RateLimited(HttpSupport.retryAfterMs(retryAfter))
        if (status == 402) return ModelError.QuotaExceeded()
        // This is a substring match on the raw body, used when no in-band code was recognised.
        if (status == 400 && ("context_length" in body || "maximum context" in body))
            return ModelError.ContextTooLong()
        if (status == 404) return ModelError.ModelNotFound(
            model,
            ModelAccessErrors.jsonDetail(body),
        )
        if (status in 500..599) return ModelError.Server(status)
        // Unmapped statuses keep the first 200 characters of the body for diagnosis.
        return ModelError.BadResponse("HTTP $status ${body.take(200)}")
    }

    private companion object {
        const val ENCRYPTED_REASONING = "reasoning.encrypted_content"
        /** Stands in for an image the model cannot see. */
        const val IMAGE_OMITTED = "[screenshot omitted: the current model cannot see images]"
    }
}
