/*
 * Runs an OAuth authorization-code sign-in with PKCE against one issuer, over a shared OkHttp
 * client. A caller creates a SignInAttempt with newAttempt and sends the browser to authorizeUrl.
 * It then checks the redirect with readCallback, trades the code in exchange, and checks the
 * returned id token with verifyIdToken. refresh and revoke reuse the same form-POST path. Token
 * replies become Ok, Rejected or Failed results rather than exceptions, while callback and
 * id-token problems throw SignInException.
 */
package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.oauth.OauthTokenResult
import com.pelberio.mika.core.oauth.OauthTokens
import com.pelberio.mika.core.oauth.Pkce
import java.io.IOException
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Returns only JSON string values; a number, boolean, null or missing key gives null.
 */
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * The ChatGPT account's OAuth round (authorization code + PKCE, loopback redirect): authorize
 * URL, callback, token exchange and refresh, id-token claims and revoke, all at [issuer].
 * The issuer is the service's own unless the system property `mika.chatgpt.issuer` points
 * elsewhere (stubs/signin serves one).
 */
class ChatGptAuth(
    private val http: OkHttpClient,
    private val issuer: String = System.getProperty("mika.chatgpt.issuer", "https://auth.openai.com"),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Unknown keys are ignored so that extra fields in a token reply or id token don't break
     * parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The checked subject and e-mail; email is empty when the token carries none.
     */
    data class Claims(val sub: String, val email: String)

    /**
     * Each attempt gets its own state, nonce and PKCE verifier, and every later step must be given
     * that same attempt.
     */
    fun newAttempt(redirectUri: String): SignInAttempt =
        SignInAttempt(Pkce.state(), Pkce.state(), Pkce.verifier(), redirectUri)

    /** Where the browser goes; with no [clientId] the issuer registers one for [hostId]. */
    fun authorizeUrl(
        attempt: SignInAttempt,
        clientId: String?,
        hostId: String,
        idTokenHint: String?,
        emailHint: String?,
    ): String = "${issuer.trimEnd('/')}/oauth/authorize".toHttpUrl().newBuilder()
        .addQueryParameter("response_type", "code")
        .apply { if (clientId != null) addQueryParameter("client_id", clientId) }
        .addQueryParameter("host_id", hostId)
        .addQueryParameter("redirect_uri", attempt.redirectUri)
        .addQueryParameter("scope", SCOPE)
        .addQueryParameter("state", attempt.state)
        .addQueryParameter("nonce", attempt.nonce)
        .addQueryParameter("code_challenge", Pkce.challenge(attempt.verifier))
        .addQueryParameter("code_challenge_method", "S256")
        .apply { if (idTokenHint != null) addQueryParameter("id_token_hint", idTokenHint) }
        .apply { if (emailHint != null) addQueryParameter("login_hint", emailHint) }
        .build().toString()

    /** The code and the client it was issued to; a refusal, a foreign state or no code throws. */
    fun readCallback(params: Map<String, String>, attempt: SignInAttempt, clientId: String?): Pair<String, String> {
        // The error check comes first, so a denial is reported as Denied even when the state or
        // code is missing.
        params["error"]?.let { throw SignInException(SignInFailure.Denied, it, errorCode = it) }
        // A missing or different state is rejected, which ties the callback to this attempt.
        if (params["state"] != attempt.state) throw SignInException(SignInFailure.BadCallback, "state")
        val code = params["code"]?.takeIf { it.isNotEmpty() } ?: throw SignInException(SignInFailure.BadCallback, "code")
        // A non-empty client_id in the callback wins over the one passed in, so a null clientId
        // works when the issuer registered one.
        val used = params["client_id"]?.takeIf { it.isNotEmpty() } ?: clientId
            ?: throw SignInException(SignInFailure.BadCallback, "client_id")
        return code to used
    }

    /**
     * The verifier sent here must match the challenge that authorizeUrl derived from the same
     * attempt.
     */
    suspend fun exchange(clientId: String, code: String, attempt: SignInAttempt): OauthTokenResult = token(
        FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", attempt.redirectUri)
            .add("client_id", clientId)
            .add("code_verifier", attempt.verifier)
            .build(),
    )

    /**
     * No redirect URI or verifier is needed to refresh; only the refresh token and client id are
     * sent.
     */
    suspend fun refresh(clientId: String, refreshToken: String): OauthTokenResult = token(
        FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("client_id", clientId)
            .build(),
    )

    /** True when the issuer confirmed the revoke. */
    suspend fun revoke(clientId: String, refreshToken: String): Boolean = try {
        // Only a 200 status counts as confirmed, and other statuses give false.
        post("revoke", FormBody.Builder().add("token", refreshToken).add("client_id", clientId).build()).first == 200
    } catch (e: IOException) {
        // A network failure also reads as unconfirmed rather than throwing.
        false
    }

    /** The id token's subject and e-mail, once issuer, audience, nonce and expiry check out. */
    fun verifyIdToken(idToken: String, clientId: String, nonce: String): Claims {
        // A token with no second dot-separated part, bad base64 or a payload that isn't a JSON
        // object all end up as the "format" failure.
        val claims = runCatching {
            val payload = idToken.split('.')[1]
            // Padding is trimmed so that padded and unpadded payloads decode the same way.
            json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')))).jsonObject
        }.getOrNull() ?: throw SignInException(SignInFailure.IdToken, "format")
        if (claims.str("iss")?.trimEnd('/') != issuer.trimEnd('/')) throw SignInException(SignInFailure.IdToken, "iss")
        val aud = claims["aud"]
        // The aud claim may be a single string or an array, and both forms become one list.
        val audiences = (aud as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: listOfNotNull((aud as? JsonPrimitive)?.contentOrNull)
        if (clientId !in audiences) throw SignInException(SignInFailure.IdToken, "aud")
        if (claims.str("nonce") != nonce) throw SignInException(SignInFailure.IdToken, "nonce")
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: throw SignInException(SignInFailure.IdToken, "exp")
        // exp is in seconds and now() in milliseconds, so exp 1700000000 is compared as
        // 1700000000000; a value equal to now counts as expired.
        if (exp * 1000 <= now()) throw SignInException(SignInFailure.IdToken, "expired")
        val sub = claims.str("sub") ?: throw SignInException(SignInFailure.IdToken, "sub")
        return Claims(sub, claims.str("email").orEmpty())
    }

    /**
     * A network error, a non-200 status or a missing access token each become a result instead of
     * an exception.
     */
    private suspend fun token(form: FormBody): OauthTokenResult {
        val (status, body) = try {
            post("token", form)
        } catch (e: IOException) {
            return OauthTokenResult.Failed(ModelError.Network(e))
        }
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        // For 400 and 401 the body's error code is used, or "http_400" / "http_401" when the body
        // gives none.
        if (status == 400 || status == 401) return OauthTokenResult.Rejected(o?.str("error") ?: "http_$status", true)
        if (status != 200) return OauthTokenResult.Failed(ModelError.Server(status))
        val access = o?.str("access_token") ?: return OauthTokenResult.Failed(ModelError.BadResponse("access_token"))
        return OauthTokenResult.Ok(
            OauthTokens(
                accessToken = access,
                refreshToken = o.str("refresh_token"),
                idToken = o.str("id_token"),
                expiresInSec = (o["expires_in"] as? JsonPrimitive)?.longOrNull ?: 3600,
                scopes = o.str("scope")?.split(' ')?.filter { it.isNotEmpty() }.orEmpty(),
            ),
        )
    }

    /**
     * execute blocks, so the call runs on the IO dispatcher; use closes the response, and a null
     * body reads as "".
     */
    private suspend fun post(path: String, form: FormBody): Pair<Int, String> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${issuer.trimEnd('/')}/oauth/$path").post(form).build()
        http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
    }

    companion object {
        private const val SCOPE = "openid email offline_access chatgpt.tokens.use.direct"

        /** A fresh identity for this install's host, under which the issuer registers its client. */
        fun newHostId(): String = UUID.randomUUID().toString()

        /**
         * Turns a token Rejected result into the exception used by the sign-in flow, keeping its
         * code.
         */
        fun rejected(r: OauthTokenResult.Rejected): SignInException =
            SignInException(SignInFailure.Rejected, r.code, errorCode = r.code)
    }
}
