/*
 * Sends a model request through HttpSupport and keeps the status, Retry-After and full body as a
 * Reply. The two classifiers turn a failed Reply into a ModelError. Each one first asks
 * ModelAccessErrors.of and returns its result when that is non-null. Otherwise it tests status
 * codes and body text in order, where the first match wins. Anything left over becomes
 * BadResponse, holding the status and the first 200 characters of the body.
 */
package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 模型请求发送 + HTTP→[ModelError] 分类(OpenAI 兼容与 Gemini 两种错误格式)。
 */
internal object ModelHttp {
    /**
     * ignoreUnknownKeys lets the parser accept error bodies that carry extra fields; only
     * geminiError uses this parser.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 一次响应:状态码 + Retry-After(仅错误需要)+ 全文 body。 */
    class Reply(val status: Int, val retryAfter: String?, val body: String) {
        /**
         * Only 2xx counts as success, so a 3xx reply is treated as a failure too.
         */
        val ok get() = status in 200..299
    }

    /** 发一个请求并收全 body(交给 [HttpSupport.execute])。 */
    suspend fun send(http: OkHttpClient, request: Request): Reply {
        val resp = HttpSupport.execute(http, request)
        return Reply(resp.status, resp.retryAfter, resp.body)
    }

    /** OpenAI 兼容错误 → 中文 [ModelError]。 */
    fun openAiError(status: Int, retryAfter: String?, body: String, model: String): ModelError =
        ModelAccessErrors.of(status, body, model) ?: when {
            status == 401 -> ModelError.Auth()
            // Body text is matched under any status, and this branch comes before the 429 branch,
            // so a 429 whose body contains insufficient_quota becomes QuotaExceeded, not
            // RateLimited.
            status == 402 || body.contains("insufficient_quota") -> ModelError.QuotaExceeded()
            status == 429 -> ModelError.RateLimited(HttpSupport.retryAfterMs(retryAfter))
            // This applies only to a 400; a 400 without these phrases falls through to
            // BadResponse.
            status == 400 && (body.contains("context_length") || body.contains("maximum context")) ->
                ModelError.ContextTooLong()
            status == 404 -> ModelError.ModelNotFound(model, ModelAccessErrors.jsonDetail(body))
            status in 500..599 -> ModelError.Server(status)
            // 403 is mapped to Auth like 401, but only after ModelAccessErrors.of has declined it.
            status == 403 -> ModelError.Auth()
            else -> ModelError.BadResponse("HTTP $status ${body.take(200)}")
        }

    /** Gemini 错误:走 error.status(枚举,不翻译)+ HTTP 码分类。 */
    fun geminiError(status: Int, retryAfter: String?, body: String, model: String): ModelError {
        // A body that is not JSON throws and is caught here, and a non-object error is dropped by
        // as?; both leave errObj null.
        val errObj = try {
            json.parseToJsonElement(body).jsonObject["error"] as? JsonObject
        } catch (e: Exception) {
            null
        }
        val code = (errObj?.get("status") as? JsonPrimitive)?.contentOrNull.orEmpty()
        // The message falls back to the raw body, so the keyword test below still works on
        // plain-text errors.
        val message = (errObj?.get("message") as? JsonPrimitive)?.contentOrNull ?: body
        val lower = message.lowercase()
        ModelAccessErrors.of(status, body, model)?.let { return it }
        return when {
            status == 401 || status == 403 -> ModelError.Auth()
            // RESOURCE_EXHAUSTED means rate limiting under any status, so a 400 carrying that code
            // is caught here before the context-length test.
            status == 429 || code == "RESOURCE_EXHAUSTED" -> ModelError.RateLimited(HttpSupport.retryAfterMs(retryAfter))
            status == 404 -> ModelError.ModelNotFound(model, ModelAccessErrors.jsonDetail(body))
            // A 400 needs "token" plus one of the three phrases; for example, "input token count
            // exceeds the maximum" becomes ContextTooLong.
            status == 413 || (status == 400 && (lower.contains("token") && (lower.contains("exceed") || lower.contains("too long") || lower.contains("maximum")))) ->
                ModelError.ContextTooLong()
            status in 500..599 -> ModelError.Server(status)
            else -> ModelError.BadResponse("HTTP $status ${body.take(200)}")
        }
    }
}
