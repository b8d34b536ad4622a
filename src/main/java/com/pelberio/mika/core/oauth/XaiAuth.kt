/*
 * Signs a user in through an OAuth device-code grant and refreshes the resulting tokens. signIn
 * first runs discover to fetch the issuer's metadata and check its endpoint hosts. It then starts
 * a DeviceCodeClient, rewrites the challenge so its verification URLs stay within verifyHosts, and
 * polls through awaitDeviceGrant. It checks the granted scopes and resolves identity from userinfo
 * or the id_token before building an AccountSession. refresh works from a stored session alone,
 * falling back to the constructor's issuer and client id when session fields are blank. Every JSON
 * body goes through jsonObject, which yields null on unparsable or non-object text.
 */
package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.RawResponse
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 「用订阅登录」——xAI / Grok（device-code）。
 * 令牌用于推理网关（默认 `https://api.x.ai/v1`）。
 */
class XaiAuth(
    private val http: OkHttpClient,
    private val issuer: String = ISSUER,
    private val clientId: String = CLIENT_ID,
    private val issuerHosts: Set<String> = setOf(HOST),
    private val verifyHosts: Set<String> = setOf(HOST, "accounts.x.ai"),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Unknown keys are ignored, so discovery and token responses with extra fields still parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun discover(): XaiEndpoints {
        val disc =
            OauthUrls
                .check("${issuer.trimEnd('/')}/.well-known/openid-configuration", issuerHosts)
                .toString()
        val r = get(disc)
        // A non-200 reply is a Network failure, while a body that is not a JSON object is a
        // BadIssuer failure.
        if (r.status != 200) throw AccountSignInException(AccountSignInFailure.Network, "http_${r.status}")
        val o = jsonObject(r.body) ?: throw AccountSignInException(AccountSignInFailure.BadIssuer, "discovery")
        if (str(o, "issuer")?.trimEnd('/') != issuer.trimEnd('/')) {
            throw AccountSignInException(AccountSignInFailure.BadIssuer, "issuer")
        }
        // The device and token endpoints are required and must pass the issuerHosts check, which
        // throws otherwise. The userinfo endpoint is optional and is dropped without error when
        // its host is not allowed.
        val device = str(o, "device_authorization_endpoint") ?: throw AccountSignInException(AccountSignInFailure.BadIssuer, "no_device")
        val token = str(o, "token_endpoint") ?: throw AccountSignInException(AccountSignInFailure.BadIssuer, "no_token")
        OauthUrls.check(device, issuerHosts)
        OauthUrls.check(token, issuerHosts)
        val userinfo = str(o, "userinfo_endpoint")?.takeIf { OauthUrls.allowed(it, issuerHosts) }
        return XaiEndpoints(device, token, userinfo)
    }

    suspend fun signIn(
        openBrowser: (String) -> Unit,
        onChallenge: (DeviceChallenge) -> Unit,
        sleep: suspend (Long) -> Unit = ::oauthSleep,
        clock: () -> Long = now,
    ): AccountSession {
        // The steps must run in this order: discovery supplies the URLs for the client, and the
        // challenge is filtered before the user sees it or a browser opens.
        val ep = discover()
        val client = DeviceCodeClient(http, ep.deviceUrl, ep.tokenUrl, clientId, SCOPES, issuerHosts)
        val grant = client.start()
        val challenge = withVerifiedHosts(grant.challenge)
        onChallenge(challenge)
        // The complete URI is opened when withVerifiedHosts kept it; otherwise the plain
        // verification URI is opened.
        openBrowser(challenge.verificationUriComplete ?: challenge.verificationUri)
        val tokens = awaitDeviceGrant(grant, clock, sleep) { client.poll(it) }

        // The scope check runs only when the token response listed scopes, so an empty list
        // passes. A list lacking both SCOPE_CLI and SCOPE_API gives NoSubscription.
        if (tokens.scopes.isNotEmpty() && tokens.scopes.none { it == SCOPE_CLI || it == SCOPE_API }) {
            throw AccountSignInException(AccountSignInFailure.NoSubscription, "scope")
        }
        val identity = identity(ep.userinfoUrl, tokens)
        // expiresAtMs is measured from the clock at this moment; for example, expiresInSec 3600
        // gives clock() + 3,600,000. A missing refresh token is stored as "", which refresh later
        // rejects as no_refresh_token.
        return AccountSession(
            provider = PROVIDER,
            sub = identity.first.ifBlank { "" },
            email = identity.second,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken ?: "",
            expiresAtMs = clock() + tokens.expiresInSec * 1000,
            scopes = tokens.scopes,
            apiBase = API_BASE,
            clientId = clientId,
            issuer = issuer.trimEnd('/'),
            tokenUrl = ep.tokenUrl,
        )
    }

    /** 刷新令牌。5xx 视为暂时失败；401 或终止性错误码视为需要重新登录。 */
    suspend fun refresh(session: AccountSession): OauthTokenResult {
        if (session.refreshToken.isEmpty()) return OauthTokenResult.Rejected("no_refresh_token", true)
        val issuerBase = (session.issuer.ifBlank { issuer }).trimEnd('/')
        // A blank stored tokenUrl falls back to the issuer base plus /oauth2/token. A host outside
        // issuerHosts ends in Rejected, never in a request.
        val tokenUrl = session.tokenUrl.ifBlank { "$issuerBase/oauth2/token" }
        val url = try {
            OauthUrls.check(tokenUrl, issuerHosts)
        } catch (e: AccountSignInException) {
            return OauthTokenResult.Rejected(e.code ?: "host", true)
        }
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", session.refreshToken)
            .add("client_id", session.clientId.ifBlank { clientId })
            .build()
        val r = try {
            // Transport errors arrive as ModelError and become Failed, the transient outcome,
            // rather than Rejected.
            HttpSupport.execute(http, Request.Builder().url(url).header("Accept", "application/json").post(body).build())
        } catch (e: ModelError) {
            return OauthTokenResult.Failed(e)
        }
        if (r.status in 500..599) return OauthTokenResult.Failed(ModelError.Server(r.status))
        val o = jsonObject(r.body)
        val errCode = o?.let { str(it, "error") }
        // A non-200 status, an error field even on a 200, or a body that is not JSON each count as
        // rejected. For example, a 400 with a non-JSON body yields "http_400", flagged only if
        // that code is in TERMINAL_REFRESH.
        if (r.status != 200 || errCode != null || o == null) {
            val code = errCode ?: "http_${r.status}"
            return OauthTokenResult.Rejected(code, code in TERMINAL_REFRESH || r.status == 401)
        }
        // A 200 without access_token is rejected with the flag false. A missing or non-positive
        // expires_in defaults to 3600, and splitting scope drops the empty pieces left by doubled
        // spaces.
        val access = str(o, "access_token") ?: return OauthTokenResult.Rejected("no_access_token", false)
        return OauthTokenResult.Ok(
            OauthTokens(
                accessToken = access,
                refreshToken = str(o, "refresh_token"),
                idToken = str(o, "id_token"),
                expiresInSec = (o["expires_in"] as? JsonPrimitive)
                    ?.longOrNull?.takeIf { it > 0 } ?: 3600L,
                scopes = str(o, "scope")?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList(),
                apiBase = API_BASE,
            ),
        )
    }

    // ---------- internals ----------

    /** 验证地址必须在 verifyHosts 内，否则回落到默认验证页；不合规的 complete 地址被丢弃。 */
    private fun withVerifiedHosts(challenge: DeviceChallenge): DeviceChallenge {
        // An untrusted verification URI is replaced by FALLBACK_VERIFY. The re-check below still
        // throws if verifyHosts was configured without the fallback's host.
        val verify = if (OauthUrls.allowed(challenge.verificationUri, verifyHosts)) {
            challenge.verificationUri
        } else {
            FALLBACK_VERIFY
        }
        if (!OauthUrls.allowed(verify, verifyHosts)) throw AccountSignInException(AccountSignInFailure.BadIssuer, "verify")
        val complete = challenge.verificationUriComplete
            ?.takeIf { OauthUrls.allowed(it, verifyHosts) }
        return challenge.copy(verificationUri = verify, verificationUriComplete = complete)
    }

    /**
     * userinfo is trusted only on a 200 whose sub or email is non-empty, with email falling back
     * to preferred_username. Cancellation is rethrown so it is not swallowed, and any other
     * failure falls through to idClaims.
     */
    private suspend fun identity(userinfoUrl: String?, tokens: OauthTokens): Pair<String, String> {
        if (userinfoUrl != null) {
            try {
                val r = HttpSupport.execute(
                    http,
                    Request.Builder().url(userinfoUrl).header("Accept", "application/json")
                        .header("Authorization", "Bearer ${tokens.accessToken}").get().build(),
                )
                if (r.status == 200) {
                    jsonObject(r.body)?.let { u ->
                        val sub = str(u, "sub") ?: ""
                        val email = str(u, "email") ?: str(u, "preferred_username") ?: ""
                        if (sub.isNotEmpty() || email.isNotEmpty()) return sub to email
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // userinfo 是锦上添花，失败回落 id_token
            }
        }
        return idClaims(tokens.idToken)
    }

    private suspend fun get(url: String): RawResponse =
        try {
            // ModelError is wrapped as a Network sign-in failure with code "http", so discover
            // raises only AccountSignInException.
            HttpSupport.execute(http, Request.Builder().url(url).header("Accept", "application/json").get().build())
        } catch (e: ModelError) {
            throw AccountSignInException(AccountSignInFailure.Network, "http", e)
        }

    private fun jsonObject(body: String): JsonObject? = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    companion object {
        private fun str(o: JsonObject, k: String): String? = o.str(k)

        const val PROVIDER = "xai"
        const val HOST = "auth.x.ai"
        const val ISSUER = "https://auth.x.ai"
        /** The commit names no client id: it is a setting (system property `mika.xai.client_id`). */
        val CLIENT_ID: String = System.getProperty("mika.xai.client_id", "")
        const val SCOPE_CLI = "grok-cli:access"
        const val SCOPE_API = "api:access"
        // These are the space-separated scopes requested at start, including both scopes signIn
        // accepts as a subscription.
        const val SCOPES = "openid profile email offline_access $SCOPE_CLI $SCOPE_API"
        const val API_BASE = "https://api.x.ai/v1"
        private const val FALLBACK_VERIFY = "https://accounts.x.ai/oauth2/device"

        /** 从 id_token 载荷读出 (sub, email)，不校验签名。 */
        fun idClaims(idToken: String?): Pair<String, String> {
            if (idToken == null) return "" to ""
            // The payload is the second dot-separated segment. Trailing '=' is trimmed before
            // URL-decoding, and any decode or parse failure yields an empty pair.
            val seg = idToken.split('.').getOrNull(1) ?: return "" to ""
            val payload = runCatching {
                Base64.getUrlDecoder().decode(seg.trimEnd('='))
            }.getOrNull() ?: return "" to ""
            val o = runCatching { Json { ignoreUnknownKeys = true }.parseToJsonElement(String(payload, Charsets.UTF_8)) as? JsonObject }.getOrNull() ?: return "" to ""
            // When there is no top-level email claim, the email is read from the nested profile
            // object under that claim key.
            val email = str(o, "email")
                ?: (o["https://api.x.ai/profile"] as? JsonObject)?.let { str(it, "email") } ?: ""
            val sub = str(o, "sub") ?: ""
            return sub to email
        }
    }
}
