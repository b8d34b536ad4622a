package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.model.ModelError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenRouter's PKCE sign-in. There is no token to refresh because the server
 * hands back an API key directly.
 */
class OpenRouterAuth(
    private val http: OkHttpClient,
    private val authUrl: String = AUTH_URL,
    private val keysUrl: String = KEYS_URL,
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun newAttempt(callbackUrl: String): OpenRouterAttempt =
        OpenRouterAttempt(state = Pkce.state(), verifier = Pkce.verifier(), callbackUrl = callbackUrl)

    /**
     * Only the challenge leaves here; the verifier is sent later, in exchange.
     */
    fun authorizeUrl(attempt: OpenRouterAttempt): String = authUrl.toHttpUrl().newBuilder()
        .addQueryParameter("callback_url", attempt.callbackUrl)
        .addQueryParameter("code_challenge", attempt.challenge)
        .addQueryParameter("code_challenge_method", "S256")
        .addQueryParameter("key_label", KEY_LABEL)
        .addQueryParameter("state", attempt.state)
        .build().toString()

    /**
     * True when [params] is about this attempt at all, whether or not it
     * carries a code.
     */
    fun accepts(params: Map<String, String>, attempt: OpenRouterAttempt): Boolean {
        val state = params["state"]
        // A present state decides alone; a mismatch means the callback belongs to another attempt.
        if (state != null) return state == attempt.state
        // No state at all: only an explicit refusal (an error without a code)
        // gets through.
        return params["code"].isNullOrEmpty() && !params["error"].isNullOrEmpty()
    }

    /**
     * Reads the code off a callback, or throws. [state] is required rather than
     * best-effort: without it there is no way to tell this attempt's code from
     * a code that merely happens to arrive on the same redirect.
     */
    fun readCallback(params: Map<String, String>, attempt: OpenRouterAttempt): String {
        val state = params["state"]
        // A foreign state is checked before the code, so another attempt's callback is Rejected
        // even when it carries an error.
        if (state != null && state != attempt.state) {
            throw AccountSignInException(AccountSignInFailure.Rejected, reason = "state")
        }
        val code = params["code"]?.takeIf { it.isNotEmpty() }
            ?: throw AccountSignInException(
                AccountSignInFailure.Denied, reason = params["error"]?.take(40) ?: "no_code",
            )
        // Missing state is checked only after the code, so a stateless refusal reports Denied with
        // its error rather than Rejected.
        if (state == null) {
            throw AccountSignInException(AccountSignInFailure.Rejected, reason = "state")
        }
        return code
    }

    /**
     * Exchanges the single-use code for an API key and returns it. Throws
     * [AccountSignInException].
     */
    suspend fun exchange(code: String, attempt: OpenRouterAttempt): String {
        val body = buildJsonObject {
            put("code", code)
            put("code_verifier", attempt.verifier)
            put("code_challenge_method", "S256")
        }.toString().toRequestBody(JSON_TYPE)
        val resp = try {
            HttpSupport.execute(
                http,
                Request.Builder().url(keysUrl).header("Accept", "application/json").post(body).build(),
            )
        } catch (e: ModelError) {
            throw AccountSignInException(AccountSignInFailure.Network, reason = "http", cause = e)
        }
        // 403 reports Expired; every other non-200 status outside 429 and 5xx reports Rejected.
        if (resp.status == 403) {
            throw AccountSignInException(AccountSignInFailure.Expired, reason = "http_403")
        }
        // Rate limiting and server errors are grouped with transport failures as Network.
        if (resp.status == 429 || resp.status in 500..599) {
            throw AccountSignInException(AccountSignInFailure.Network, reason = "http_${resp.status}")
        }
        if (resp.status != 200) {
            throw AccountSignInException(AccountSignInFailure.Rejected, reason = "http_${resp.status}")
        }
        // Unparseable JSON, a non-object body, a missing key or a non-string key all become null
        // and fail as no_key.
        val key = runCatching { json.parseToJsonElement(resp.body) as? JsonObject }.getOrNull()
            ?.get("key")
            ?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.contentOrNull
        if (key.isNullOrBlank()) {
            throw AccountSignInException(AccountSignInFailure.Rejected, reason = "no_key")
        }
        return key
    }

    companion object {
        const val AUTH_URL = "https://openrouter.ai/auth"
        const val KEYS_URL = "https://openrouter.ai/api/v1/auth/keys"
        const val KEYS_PAGE = "https://openrouter.ai/settings/keys"
        const val API_BASE = "https://openrouter.ai/api/v1"
        const val CALLBACK_HOST = "localhost"
        const val KEY_LABEL = "Mika"
        private val JSON_TYPE = "application/json".toMediaType()
    }
}
