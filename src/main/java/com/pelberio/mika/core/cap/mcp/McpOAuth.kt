/*
 * Runs the OAuth authorization-code flow with PKCE for an MCP server, using plain HTTP calls.
 * discover() finds the authorization, token and optional registration endpoints, plus the resource
 * and scope to request. Its result feeds register(), authorizeUrl() and exchange(). newAttempt()
 * supplies the state, verifier and redirect URI that authorizeUrl(), the callback readers and
 * exchange() must share. refresh() later reuses only what exchange() stored in McpOAuthTokens.
 * Every request goes through one derived client that does not follow redirects and has a 20-second
 * call timeout.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.oauth.Pkce
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * MCP authorization-code flow: discovery, dynamic registration, and
 * PKCE exchange, speaking plain form/JSON HTTP to the server's advertised
 * authorization server.
 */
class McpOAuth(
    private val http: OkHttpClient,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /** Discovers the authorization server endpoints for [serverUrl]. */
    suspend fun discover(serverUrl: HttpUrl): McpOAuthServer {
        // Tries the origin-level document first, then one with the server path appended: for a
        // path of /mcp, the second URL is /.well-known/oauth-protected-resource/mcp. When neither
        // answers with 2xx, it falls back to the 401 challenge probe.
        val protectedMetadata = fetchMetadata(
            listOfNotNull(
                serverUrl.newBuilder().encodedPath("/.well-known/oauth-protected-resource").query(null).build(),
                serverUrl.takeIf { it.encodedPath.isNotEmpty() && it.encodedPath != "/" }
                    ?.newBuilder()?.encodedPath("/.well-known/oauth-protected-resource" + serverUrl.encodedPath)
                    ?.query(null)?.build(),
            )
        ) ?: probeResourceMetadata(serverUrl)
        // Only the first listed authorization server is used. Without metadata, the server's own
        // origin root acts as the issuer.
        val authorizationServerUrl = protectedMetadata?.get("authorization_servers")
            ?.let { it as? JsonArray }?.firstOrNull()?.jsonPrimitive
            ?.contentOrNull?.toHttpUrlOrNull()
            ?: serverUrl.newBuilder().encodedPath("/").query(null).build()
        // For an issuer path of /tenant/ this gives /tenant, so the candidates are
        // /.well-known/oauth-authorization-server/tenant and then
        // /tenant/.well-known/openid-configuration. A root issuer gives an empty string and plain
        // well-known paths.
        val issuerPath = authorizationServerUrl.encodedPath.trimEnd('/')
        val metadata = fetchMetadata(
            listOf(
                authorizationServerUrl.newBuilder()
                    .encodedPath("/.well-known/oauth-authorization-server" + issuerPath).query(null).build(),
                authorizationServerUrl.newBuilder()
                    .encodedPath(issuerPath + "/.well-known/openid-configuration").query(null).build(),
            )
        ) ?: throw McpOAuthException("oauth_server_metadata_missing")
        val authorization = metadata.string("authorization_endpoint")?.toHttpUrlOrNull()
            ?: throw McpOAuthException("oauth_authorization_endpoint_missing")
        val token = metadata.string("token_endpoint")?.toHttpUrlOrNull()
            ?: throw McpOAuthException("oauth_token_endpoint_missing")
        // Both mandatory endpoints must be HTTPS or loopback before anything is returned. The
        // registration endpoint is optional, but when present it is checked the same way.
        requireSafeEndpoint(authorization)
        requireSafeEndpoint(token)
        val registration = metadata.string("registration_endpoint")?.toHttpUrlOrNull()
        registration?.let(::requireSafeEndpoint)
        // Falls back to the server URL itself when the metadata names no valid resource.
        val resource = (protectedMetadata?.get("resource") as? JsonPrimitive)?.contentOrNull
            ?.toHttpUrlOrNull() ?: serverUrl
        // Blank entries are dropped and the rest are space-joined. ["read", " ", "write"] becomes
        // "read write", and an empty result becomes null so no scope parameter is sent.
        val scopes = protectedMetadata?.get("scopes_supported")
            ?.let { it as? JsonArray }?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?.filter { it.isNotBlank() }?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        return McpOAuthServer(
            authorizationEndpoint = authorization,
            tokenEndpoint = token,
            registrationEndpoint = registration,
            resource = resource,
            scope = scopes,
        )
    }

    /** Registers Mika as an OAuth client (RFC 7591) with [redirectUri]. */
    suspend fun register(
        server: McpOAuthServer,
        redirectUri: String,
        clientName: String = MIKA_CLIENT,
    ): McpOAuthRegistration {
        val endpoint = server.registrationEndpoint ?: throw McpOAuthException("oauth_registration_unsupported")
        requireSafeEndpoint(endpoint)
        // Registers a public client: no client authentication at the token endpoint, with the code
        // and refresh-token grants.
        val payload = kotlinx.serialization.json.buildJsonObject {
            put("client_name", JsonPrimitive(clientName))
            put("redirect_uris", JsonArray(listOf(JsonPrimitive(redirectUri))))
            put("grant_types", JsonArray(listOf(JsonPrimitive("authorization_code"), JsonPrimitive("refresh_token"))))
            put("response_types", JsonArray(listOf(JsonPrimitive("code"))))
            put("token_endpoint_auth_method", JsonPrimitive("none"))
        }.toString()
        val response = postJson(endpoint, payload, "application/json")
        // Any non-2xx status is reported by number, for example oauth_registration_http_400.
        if (response.code !in 200..299) throw McpOAuthException("oauth_registration_http_${response.code}")
        val body = parseObject(response.body) ?: throw McpOAuthException("oauth_registration_invalid")
        val clientId = body.string("client_id")?.takeIf { it.isNotBlank() }
            ?: throw McpOAuthException("oauth_registration_no_client")
        // A blank client_secret is treated as absent, so no secret is sent later.
        return McpOAuthRegistration(clientId, body.string("client_secret")?.takeIf { it.isNotBlank() })
    }

    /** Builds the URL the browser opens to begin authorization. */
    fun authorizeUrl(
        server: McpOAuthServer,
        registration: McpOAuthRegistration,
        attempt: McpOAuthAttempt,
        resource: HttpUrl?,
    ): String = server.authorizationEndpoint.newBuilder()
        .addQueryParameter("response_type", "code")
        .addQueryParameter("client_id", registration.clientId)
        .addQueryParameter("redirect_uri", attempt.redirectUri)
        .addQueryParameter("code_challenge", attempt.challenge)
        .addQueryParameter("code_challenge_method", "S256")
        .addQueryParameter("state", attempt.state)
        .apply {
            // RFC 8707: bind the token to this MCP server.
            if (resource != null) addQueryParameter("resource", resource.toString())
            // The scope is only added when discovery produced one.
            server.scope?.let { addQueryParameter("scope", it) }
        }
        .build().toString()

    /** Exchanges the callback [code] (and verifier) for tokens. */
    suspend fun exchange(
        server: McpOAuthServer,
        registration: McpOAuthRegistration,
        code: String,
        attempt: McpOAuthAttempt,
        resource: HttpUrl?,
    ): McpOAuthTokens {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", attempt.redirectUri)
            .add("client_id", registration.clientId)
            .add("code_verifier", attempt.verifier)
            .apply {
                // client_secret and resource are only sent when known, which matches what
                // authorizeUrl() sent for the same attempt.
                registration.clientSecret?.let { add("client_secret", it) }
                if (resource != null) add("resource", resource.toString())
            }
            .build()
        val response = postForm(server.tokenEndpoint, body)
        return readTokens(response, registration, server.tokenEndpoint, resource)
    }

    /** Refreshes an expired access token. */
    suspend fun refresh(tokens: McpOAuthTokens): McpOAuthTokens {
        val refreshToken = tokens.refreshToken?.takeIf { it.isNotBlank() }
            ?: throw McpOAuthException("oauth_refresh_missing")
        // The endpoint is stored as a string in the tokens, so it is reparsed and rechecked for
        // HTTPS or loopback before use.
        val tokenEndpoint = tokens.tokenEndpoint.toHttpUrlOrNull() ?: throw McpOAuthException("oauth_token_endpoint_invalid")
        requireSafeEndpoint(tokenEndpoint)
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("client_id", tokens.clientId)
            .apply {
                tokens.clientSecret?.let { add("client_secret", it) }
                tokens.resource?.let { add("resource", it) }
            }
            .build()
        // Rebuilds the registration so that readTokens copies the same client credentials into the
        // refreshed tokens.
        val registration = McpOAuthRegistration(tokens.clientId, tokens.clientSecret)
        val response = postForm(tokenEndpoint, body)
        val refreshed = readTokens(response, registration, tokenEndpoint, tokens.resource?.toHttpUrlOrNull())
        // If the server issues no new refresh token, the old one is kept so later refreshes still
        // work.
        return refreshed.copy(refreshToken = refreshed.refreshToken ?: refreshToken)
    }

    /** Returns the callback's error, or null when it carries a code for this attempt's state. */
    fun readCallbackError(params: Map<String, String>, attempt: McpOAuthAttempt): McpOAuthException? {
        // The state is checked first, so a mismatched callback is rejected even if it carries an
        // error or a code.
        if (params["state"] != attempt.state) return McpOAuthException("oauth_state_mismatch")
        if (!params["code"].isNullOrBlank()) return null
        // The server's error is truncated to 40 characters. error=access_denied gives
        // oauth_denied_access_denied, and a callback with neither code nor error gives
        // oauth_denied_no_code.
        return McpOAuthException("oauth_denied_${params["error"]?.take(40) ?: "no_code"}")
    }

    /** Reads the `code` off the callback, checking the state nonce. */
    fun readCode(params: Map<String, String>, attempt: McpOAuthAttempt): String {
        if (params["state"] != attempt.state) throw McpOAuthException("oauth_state_mismatch")
        return params["code"]?.takeIf { it.isNotBlank() } ?: throw McpOAuthException("oauth_no_code")
    }

    // Each call creates a fresh state and verifier, so a callback is only accepted by the attempt
    // that produced its authorization URL.
    fun newAttempt(redirectUri: String): McpOAuthAttempt =
        McpOAuthAttempt(Pkce.state(), Pkce.verifier(), redirectUri)

    private suspend fun readTokens(
        response: OAuthHttp,
        registration: McpOAuthRegistration,
        tokenEndpoint: HttpUrl,
        resource: HttpUrl?,
    ): McpOAuthTokens {
        // A 400 with {"error":"invalid_grant"} becomes oauth_token_http_400_invalid_grant.
        // runCatching keeps an error field that is not a primitive from replacing this message.
        if (response.code !in 200..299) {
            val error = runCatching { parseObject(response.body)?.string("error") }.getOrNull()
            throw McpOAuthException("oauth_token_http_${response.code}${error?.let { "_$it" }.orEmpty()}")
        }
        val body = parseObject(response.body) ?: throw McpOAuthException("oauth_token_invalid")
        val accessToken = body.string("access_token")?.takeIf { it.isNotBlank() }
            ?: throw McpOAuthException("oauth_token_missing")
        // A missing or non-numeric expires_in leaves expiresAt null.
        val expiresIn = body["expires_in"]?.jsonPrimitive?.longOrNull
        return McpOAuthTokens(
            accessToken = accessToken,
            refreshToken = body.string("refresh_token")?.takeIf { it.isNotBlank() },
            expiresAt = expiresIn?.takeIf { it > 0 }?.let { now() + it * 1000 - 30_000 },
            clientId = registration.clientId,
            clientSecret = registration.clientSecret,
            tokenEndpoint = tokenEndpoint.toString(),
            resource = resource?.toString(),
        )
    }

    // Holds the fully read body and headers, so the underlying response can be closed before
    // callers inspect them.
    private data class OAuthHttp(val code: Int, val body: String, val headers: Headers)

    // URLs are tried in order. An I/O failure or a non-2xx status moves on to the next one. An
    // insecure URL throws at once rather than being skipped. The first 2xx ends the search even if
    // its body is not a JSON object, in which case the result is null.
    private suspend fun fetchMetadata(urls: List<HttpUrl>): JsonObject? {
        for (url in urls) {
            if (!url.isHttps && !isLoopbackHost(url.host)) throw McpOAuthException("oauth_insecure_endpoint")
            val response = try { get(url) } catch (e: IOException) { continue }
            if (response.code in 200..299) return parseObject(response.body)
        }
        return null
    }

    // Sends an unauthenticated GET and expects a 401 whose WWW-Authenticate header names the
    // metadata URL. Any other outcome yields null.
    private suspend fun probeResourceMetadata(serverUrl: HttpUrl): JsonObject? {
        val response = try {
            executeRaw(
                Request.Builder().url(serverUrl)
                    .header("Accept", "application/json, text/event-stream")
                    .get().build()
            )
        } catch (e: IOException) { return null }
        if (response.code != 401) return null
        val challenge = response.headers["WWW-Authenticate"] ?: return null
        val match = RESOURCE_METADATA_RE.find(challenge) ?: return null
        val url = match.groupValues[1].ifEmpty { match.groupValues[2] }.toHttpUrlOrNull() ?: return null
        // Goes through fetchMetadata, so the advertised URL must also be HTTPS or loopback.
        return fetchMetadata(listOf(url))
    }

    private fun requireSafeEndpoint(url: HttpUrl) {
        if (!url.isHttps && !isLoopbackHost(url.host)) throw McpOAuthException("oauth_insecure_endpoint")
    }

    private suspend fun get(url: HttpUrl): OAuthHttp = executeRaw(
        Request.Builder().url(url).header("Accept", "application/json").get().build()
    )

    private suspend fun postForm(url: HttpUrl, form: FormBody): OAuthHttp = executeRaw(
        Request.Builder().url(url).header("Accept", "application/json").post(form).build()
    )

    private suspend fun postJson(url: HttpUrl, body: String, mediaType: String): OAuthHttp = executeRaw(
        Request.Builder().url(url).header("Accept", "application/json")
            .post(body.toRequestBody(mediaType.toMediaType())).build()
    )

    // The blocking execute runs on the IO dispatcher. The body is read into a string inside use,
    // before the response is closed, and a missing body becomes "".
    private suspend fun executeRaw(request: Request): OAuthHttp =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                OAuthHttp(response.code, response.body?.string().orEmpty(), response.headers)
            }
        }

    private companion object {
        /**
         * Returns null for an absent key or JSON null. A nested object or array throws, because
         * jsonPrimitive rejects it.
         */
        private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

        private const val MIKA_CLIENT = "Mika"
        /**
         * Extracts the resource_metadata parameter from a challenge header in either its quoted or
         * its unquoted form.
         */
        private val RESOURCE_METADATA_RE = Regex("resource_metadata=(?:\"([^\"]+)\"|([^,\\s]+))")
    }

    private val json = Json { ignoreUnknownKeys = true }

    // Shares the injected client's configuration but disables redirects, so a 3xx reaches callers
    // as an ordinary non-2xx failure.
    private val client = http.newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Malformed JSON, or valid JSON that is not an object, yields null instead of throwing.
    private fun parseObject(text: String): JsonObject? = runCatching {
        json.parseToJsonElement(text) as? JsonObject
    }.getOrNull()

    // Only these exact spellings count as loopback, covering IPv6 with and without brackets. Other
    // addresses are treated as remote.
    private fun isLoopbackHost(host: String): Boolean =
        host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "[::1]"
}
