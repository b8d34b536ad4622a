/*
 * Runs the OAuth device authorization grant against one configured provider. start posts the
 * client id, scope and any extra fields to the device endpoint and turns the reply into a grant
 * that holds the user-facing challenge and the device code. poll posts that device code to the
 * token endpoint once per call and maps each reply to a DevicePoll outcome. Both calls validate
 * their endpoint URL against allowedHosts and send through postForm, which turns a ModelError from
 * HttpSupport into an AccountSignInException. The caller must call start before poll and decides
 * when to poll from the challenge's interval and expiry.
 */
package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.RawResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OAuth device authorization grant client. The user enters a short code on a separate device at the
 * provider's verification URL while the token endpoint is polled. Both [deviceUrl] and [tokenUrl] are
 * checked against [allowedHosts] before every request; [extraDeviceForm] adds provider-specific fields
 * to the device authorization request.
 */
class DeviceCodeClient(
    private val http: OkHttpClient,
    private val deviceUrl: String,
    private val tokenUrl: String,
    private val clientId: String,
    private val scope: String,
    private val allowedHosts: Set<String>,
    private val extraDeviceForm: Map<String, String> = emptyMap(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Start the flow: show [DeviceChallenge.userCode] + [DeviceChallenge.verificationUri] to the user,
     *  then poll [poll] with the returned grant. */
    suspend fun start(): DeviceGrant {
        val url = OauthUrls.check(deviceUrl, allowedHosts)
        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("scope", scope)
            .apply { extraDeviceForm.forEach { (k, v) -> add(k, v) } }
            .build()
        val resp = postForm(url, form)
        // A body that is not a JSON object is rejected before the status is looked at. So a
        // non-JSON error page is reported as Rejected with a code such as "http_502", even where
        // failureOf would have said Network.
        val obj = jsonObject(resp.body) ?: throw AccountSignInException(AccountSignInFailure.Rejected, "http_${resp.status}")
        if (resp.status != 200) {
            // The provider's "error" field is preferred as the failure code. failureOf then maps
            // status 400 with "access_denied" to Denied, while a 503 becomes Network whatever the
            // code.
            val code = obj.str("error") ?: "http_${resp.status}"
            throw AccountSignInException(failureOf(resp.status, code), code)
        }
        // Empty strings count as missing, so each of the three required fields fails with its own
        // no_* code.
        val deviceCode = obj.str("device_code")?.takeIf { it.isNotEmpty() }
            ?: throw AccountSignInException(AccountSignInFailure.Rejected, "no_device_code")
        val userCode = obj.str("user_code")?.takeIf { it.isNotEmpty() }
            ?: throw AccountSignInException(AccountSignInFailure.Rejected, "no_user_code")
        val verificationUri = obj.str("verification_uri")?.takeIf { it.isNotEmpty() }
            ?: throw AccountSignInException(AccountSignInFailure.Rejected, "no_verification_uri")
        // A non-numeric, zero or negative expires_in or interval falls back to the defaults, so
        // "interval": 0 yields 5 seconds.
        return DeviceGrant(
            challenge = DeviceChallenge(
                userCode = userCode,
                verificationUri = verificationUri,
                verificationUriComplete = obj.str("verification_uri_complete")?.takeIf { it.isNotEmpty() },
                expiresInSec = (obj["expires_in"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: DEFAULT_EXPIRES_SEC,
                intervalSec = (obj["interval"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: DEFAULT_INTERVAL_SEC,
            ),
            deviceCode = deviceCode,
        )
    }

    /** One token-endpoint poll for [deviceCode]. A failed request becomes a [DevicePoll.Failed];
     *  any response is mapped by [interpret]. */
    suspend fun poll(deviceCode: String): DevicePoll {
        val url = OauthUrls.check(tokenUrl, allowedHosts)
        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("device_code", deviceCode)
            .add("grant_type", DEVICE_GRANT)
            .build()
        val resp = try {
            postForm(url, form)
        } catch (t: AccountSignInException) {
            // postForm keeps the original ModelError as the cause, so it is unwrapped here;
            // otherwise the exception itself is wrapped as a Network error. Unlike start, a
            // network failure comes back as a value rather than being thrown.
            return DevicePoll.Failed(t.cause as? ModelError ?: ModelError.Network(t))
        }
        return interpret(resp.status, resp.body)
    }

    private fun interpret(status: Int, body: String): DevicePoll {
        // Server errors are checked before the body, so a 5xx that carries a JSON error field
        // still yields Failed.
        if (status in 500..599) return DevicePoll.Failed(ModelError.Server(status))
        val obj = jsonObject(body)
        // An "error" field takes precedence over the status. Pending and slow_down mean keep
        // polling, and the three listed codes end the flow. Any other code is terminal unless the
        // status is 429: "invalid_request" at 400 gives terminal true, but at 429 gives false.
        obj?.str("error")?.let { code ->
            return when (code) {
                "authorization_pending" -> DevicePoll.Pending
                "slow_down" -> DevicePoll.SlowDown
                "access_denied", "expired_token", "authorization_denied" -> DevicePoll.Rejected(code, true)
                else -> DevicePoll.Rejected(code, status != 429)
            }
        }
        // A 429 without an error field tells the caller to slow down.
        if (status == 429) return DevicePoll.SlowDown
        if (status == 200 && obj != null) {
            // A 200 with no access_token is terminal.
            val access = obj.str("access_token") ?: return DevicePoll.Rejected("no_access_token", true)
            // The scope string is split on single spaces with empty pieces dropped, so "a  b"
            // gives [a, b]. A missing expires_in uses the 900-second default.
            return DevicePoll.Tokens(
                OauthTokens(
                    accessToken = access,
                    refreshToken = obj.str("refresh_token"),
                    idToken = obj.str("id_token"),
                    expiresInSec = (obj["expires_in"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: DEFAULT_EXPIRES_SEC,
                    scopes = obj.str("scope")?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList(),
                ),
            )
        }
        // Any other reply is reported as non-terminal, such as a non-JSON 200 or a 4xx without an
        // error field.
        return DevicePoll.Rejected("http_$status", terminal = false)
    }

    private suspend fun postForm(url: HttpUrl, form: FormBody): RawResponse {
        return try {
            HttpSupport.execute(
                http,
                Request.Builder().url(url).header("Accept", "application/json").post(form).build(),
            )
        } catch (e: ModelError) {
            // Only the first 40 characters of the message are kept as the detail, and the original
            // error stays as the cause so poll can recover it.
            throw AccountSignInException(AccountSignInFailure.Network, e.message?.take(40), e)
        }
    }

    /**
     * Any parse failure, or valid JSON that is not an object such as an array, yields null.
     */
    private fun jsonObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    private fun failureOf(status: Int, code: String): AccountSignInFailure = when {
        // Rate limiting and server errors are reported as network failures rather than rejections.
        status in 500..599 || status == 429 -> AccountSignInFailure.Network
        code == "access_denied" -> AccountSignInFailure.Denied
        else -> AccountSignInFailure.Rejected
    }

    companion object {
        const val DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        private const val DEFAULT_EXPIRES_SEC = 900L   // used when expires_in is missing or not positive
        private const val DEFAULT_INTERVAL_SEC = 5L    // used when interval is missing or not positive
    }
}
