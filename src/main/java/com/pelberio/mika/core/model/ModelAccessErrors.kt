/*
 * Sorts a failed provider response into a ModelError by lowercasing the body and testing it
 * against fixed phrase lists and regexes in a set order: a zero-quota 429 first, then a status
 * gate, tool support, endpoint mismatch, availability or retirement, and finally not-found. The
 * detail text comes from said, which reads a message out of a JSON body, and clip bounds it to
 * DETAIL_MAX characters. A response that matches nothing returns null.
 */
package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ModelAccessErrors {

  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Clip length in characters: a 200-character message becomes its first 160 characters, with
   * trailing spaces trimmed, plus "…".
   */
  private const val DETAIL_MAX = 160

  /**
   * Classifies a failed response as a model-access error, or returns null when it is not one.
   * [model] is the id that was tried.
   */
  fun of(status: Int, body: String, model: String): ModelError? {
    // Matching uses this lowercased copy, so the all-lowercase phrases match any casing, while
    // detail gets the original body so the message keeps its casing.
    val lower = body.lowercase()

    // A 429 counts only when the quota is zero; a plain throttle passes through unclassified.
    if (status == 429) {
      // The regex is matched against lowercase text, which is why it spells "quotavalue" in
      // lowercase; "limit: 0" matches, while "limit: 05" and "limit: 0.5" do not.
      return if (QUOTA_ZERO.containsMatchIn(lower)) ModelError.ModelNotAvailable(model, detail(body)) else null
    }

    // The remaining classifications only apply to 400, 403 and 404.
    if (status != 400 && status != 403 && status != 404) return null

    // Tested first, so a body that reports missing tool support and also says "not available"
    // yields ToolsUnsupported.
    if (TOOLS_UNSUPPORTED.any { it in lower }) return ModelError.ToolsUnsupported(model)

    // Wrong-endpoint rejections count only when the message concerns the model.
    if (ENDPOINT_MISMATCH.any { it in lower } && aboutTheModel(lower, body, model)) {
      return ModelError.ModelNotAvailable(model, detail(body))
    }

    // Provisioning, eligibility and retirement failures; these do not require the word "model".
    if (NOT_AVAILABLE.any { it in lower }) return ModelError.ModelNotAvailable(model, detail(body))
    // Example: "the model foo has been retired" matches; the lead-in between "model" and the verb
    // may hold up to 80 characters, but no ';', ',' or newline.
    if (MODEL_RETIRED.containsMatchIn(lower)) return ModelError.ModelNotAvailable(model, detail(body))

    // Not-found wording counts only for 400 and 403; a 404 passes through. Checked after tools and
    // availability, so those take precedence.
    if (status != 404 && NOT_FOUND.any { it in lower }) {
      // Uses jsonDetail rather than detail, so a body that is not JSON gives an empty detail here
      // instead of the raw body.
      return ModelError.ModelNotFound(model, jsonDetail(body))
    }

    // Any other 400, 403 or 404 body, such as one with a bare "not found", is left unclassified.
    return null
  }

  /**
   * True when the message mentions "model", or, failing that, names the [model] id itself.
   */
  private fun aboutTheModel(
    lower: String,
    body: String,
    model: String,
  ): Boolean {
    if ("model" in lower) return true
    if (model.isBlank()) return false
    // Without a JSON message the whole raw body is searched, so the id matches wherever it appears
    // in the body.
    val stated = said(body) ?: body
    // Both sides are lowercased, so the id "Foo-1" matches "foo-1" in the message.
    return model.lowercase() in stated.lowercase()
  }

  /** The provider's message, or [body], clipped to display width. */
  internal fun detail(body: String): String = clip(said(body) ?: body)

  /** The provider's message clipped to display width, or an empty string when there is none. */
  internal fun jsonDetail(body: String): String = said(body)?.let { clip(it) }.orEmpty()

  internal fun clip(text: String): String {
    val flat = text.trim()
    // Trimming first means surrounding whitespace never counts toward the limit.
    return if (flat.length <= DETAIL_MAX) flat else flat.take(DETAIL_MAX).trimEnd() + "…"
  }

  /** The error message stated in a JSON body, or null when the body carries none. */
  private fun said(body: String): String? {
    // Malformed JSON gives a null element, so obj is null and the method returns null.
    val element = runCatching { json.parseToJsonElement(body) }.getOrNull()
    // The error may come as a single object or wrapped in an array.
    val obj = element as? JsonObject ?: (element as? JsonArray)?.firstOrNull() as? JsonObject
    // A string message nested under "error" wins; if "error" is an object without one, the lookup
    // falls through to the top-level keys.
    obj?.get("error")?.let { err ->
      (err as? JsonObject)?.str("message")?.let { return it }
      // Direct error string.
      (err as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.let { return it }
    }
    // The top-level keys are tried in the order message, msg, detail, and the first string value
    // is taken.
    return obj?.str("message") ?: obj?.str("msg") ?: obj?.str("detail")
  }

  /**
   * Values that are not strings, such as numbers, nulls or objects, give null, so "message": 5 is
   * ignored.
   */
  private fun JsonObject.str(k: String): String? =
    (get(k) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

  // Tool/function-calling capability rejections.
  private val TOOLS_UNSUPPORTED = listOf(
    "does not support tools", "does not support tool", "doesn't support tools",
    "tools is not supported", "tools are not supported", "tool use is not supported",
    "tool calling is not supported", "function calling is not supported",
    "does not support function calling", "不支持工具", "不支持函数调用", "不支持 function call",
  )

  // A model refused for provisioning, account eligibility or retirement. Bare "not found" stays out.
  private val NOT_AVAILABLE = listOf(
    "not activated", "not been activated",
    "model.accessdenied", "model access denied", "accessdenied.unpurchased",
    "not authorized to access this model", "not authorized to use this model",
    "not authorized to access the model",
    "do not have access to the model", "does not have access to the model",
    "does not have access to model", "do not have access to model", "no access to model",
    "no permission to access the model", "no permission to use the model",
    "model_not_available", "model is not available", "model not available",
    "not available for your account",
    "未开通", "没有开通", "尚未开通", "无权限", "没有权限使用", "无权访问", "无权使用",
    "no longer available", "has been retired", "has been discontinued", "has been shut down",
    "已下线", "已停用", "已下架", "已停止服务",
  )

  // Rejections of the endpoint rather than the model itself. Whether one is about the model is
  // decided separately in [aboutTheModel].
  private val ENDPOINT_MISMATCH = listOf(
    "unsupported_model", "must be called via",
    "only supported in v1/", "not supported for this endpoint", "unsupported for this endpoint",
  )

  // "model is deprecated/retired" with "model" inside the lead-in. A bare "is deprecated" does not
  // match.
  private val MODEL_RETIRED = Regex(
    "\\bmodels?\\b[^;,\\n]{0,80}?\\b(?:is|has been|was)\\s+(?:deprecated|retired)" +
      "|\\bdeprecated\\s+models?\\b",
  )

  // A zero quota: `limit: 0`, `"quotaValue":"0"`, or a missing free quota tier.
  private val QUOTA_ZERO = Regex(
    "\\blimit\\s*:\\s*0(?![\\d.])" +
      "|\"quotavalue\"\\s*:\\s*\"?0\"?\\s*[,}]" +
      "|(?:doesn't|does not|don't|do not) have (?:a |any )?free quota tier" +
      "|has no free quota tier",
  )

  // A model id the endpoint does not carry, matched by containment.
  private val NOT_FOUND = listOf(
    "model_not_found", "model not found", "model does not exist", "model not exist", "no such model",
    "unknown model", "not found for api version",
    "模型不存在", "找不到模型",
  )
}
