package com.pelberio.mika.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.pelberio.mika.core.cap.mcp.HttpMcpEndpoint
import com.pelberio.mika.core.cap.mcp.LegacySseMcpEndpoint
import com.pelberio.mika.core.cap.mcp.McpCapability
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.mcp.McpEndpoint
import com.pelberio.mika.core.cap.mcp.McpOAuth
import com.pelberio.mika.core.cap.mcp.McpOAuthTokens
import com.pelberio.mika.core.cap.mcp.McpStdioLauncher
import com.pelberio.mika.core.cap.mcp.McpTrust
import com.pelberio.mika.core.cap.mcp.StdioMcpEndpoint
import com.pelberio.mika.core.cap.mcp.parseStdioCommand
import com.pelberio.mika.core.oauth.LoopbackCallback
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/** How the last connection to a server went. */
sealed class McpHealth {
    object Testing : McpHealth()
    data class Connected(val tools: Int) : McpHealth()
    data class Error(val message: String) : McpHealth()
}

/**
 * The outside MCP servers the user added: their configs, their secrets (a bearer token or OAuth
 * tokens, kept encrypted with [cipher]) and how each last connected.
 */
class McpServerStore(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher,
    private val http: OkHttpClient = OkHttpClient(),
    /** Starts stdio servers; null where they cannot run. */
    private val stdio: McpStdioLauncher? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val _servers = MutableStateFlow(load())
    val servers: StateFlow<List<McpServerConfig>> = _servers.asStateFlow()
    private val _health = MutableStateFlow<Map<String, McpHealth>>(emptyMap())
    val health: StateFlow<Map<String, McpHealth>> = _health.asStateFlow()

    /** Adds [config] (with its bearer [token]); fails with a readable message when it is not usable. */
    @Synchronized
    fun add(config: McpServerConfig, token: String?): Result<McpServerConfig> = runCatching {
        check(_servers.value.none { it.id == config.id }) { "This server is already added." }
        validate(config)
        save(_servers.value + config)
        token?.let { setToken(config.id, it) }
        config
    }

    @Synchronized
    fun update(config: McpServerConfig): Result<McpServerConfig> = runCatching {
        check(_servers.value.any { it.id == config.id }) { "No such server." }
        validate(config)
        save(_servers.value.map { if (it.id == config.id) config else it })
        config
    }

    @Synchronized
    fun remove(id: String) {
        save(_servers.value.filterNot { it.id == id })
        prefs.edit().remove(TOKEN + id).remove(OAUTH + id).apply()
        _health.update { it - id }
    }

    fun setToken(id: String, token: String) = putSecret(TOKEN + id, token)

    fun clearOAuth(id: String) {
        prefs.edit().remove(OAUTH + id).apply()
    }

    /** Connects to every enabled server once and records how it went. */
    suspend fun refreshAll() {
        _servers.value.filter { it.enabled }.forEach { testConnection(it) }
    }

    /** Connects to [config], lists its tools and disconnects; the outcome is kept in [health]. */
    suspend fun testConnection(config: McpServerConfig): Result<Int> {
        _health.update { it + (config.id to McpHealth.Testing) }
        val result = runCatching { connect(config).use { it.tools().size } }
        _health.update {
            it + (config.id to result.fold({ n -> McpHealth.Connected(n) }, { e -> McpHealth.Error(e.message ?: e.javaClass.simpleName) }))
        }
        return result
    }

    /** Runs the OAuth sign-in for server [id] in the browser and keeps the tokens it gives. */
    suspend fun signInWithOAuth(context: Context, id: String): Result<Unit> = runCatching {
        val config = _servers.value.first { it.id == id }
        val url = config.url.toHttpUrlOrNull() ?: error("The server address is not valid.")
        val oauth = McpOAuth(http)
        LoopbackCallback.open().use { callback ->
            val server = oauth.discover(url)
            val registration = oauth.register(server, callback.redirectUri)
            val attempt = oauth.newAttempt(callback.redirectUri)
            val authorize = oauth.authorizeUrl(server, registration, attempt, server.resource)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authorize)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            val params = callback.await(SIGN_IN_MS, { it["state"] == attempt.state }) { "Mika: you can close this page." }
                ?: error("The sign-in was not completed.")
            oauth.readCallbackError(params, attempt)?.let { throw it }
            val tokens = oauth.exchange(server, registration, oauth.readCode(params, attempt), attempt, server.resource)
            putSecret(OAUTH + id, json.encodeToString(tokens))
        }
    }

    /** The agent's capability for each enabled server that connects; the others are left out, their health says why. */
    suspend fun capabilities(): List<McpCapability> = _servers.value.filter { it.enabled }.mapNotNull { c ->
        runCatching {
            val trust = if (c.trust == "trust-annotations") McpTrust.TrustAnnotations else McpTrust.Restricted
            val connection = McpConnection(connect(c), null, c.maxCostUnits, c.previewChars, trust, c.allowedTools?.toSet())
            McpCapability(connection, "mcp_${c.id}")
        }.onFailure { e -> _health.update { it + (c.id to McpHealth.Error(e.message ?: e.javaClass.simpleName)) } }.getOrNull()
    }

    /** An open connection to [config]'s server, signed in with its token or (refreshed) OAuth tokens. */
    suspend fun connect(config: McpServerConfig): McpEndpoint {
        val bearer = if (config.auth == "oauth") oauthToken(config.id) else secret(TOKEN + config.id)
        val headers = config.headers + listOfNotNull(bearer?.let { "Authorization" to "Bearer $it" })
        return when (config.transport) {
            "stdio" -> StdioMcpEndpoint.connect(
                config.id, parseStdioCommand(config.command), stdio ?: error("stdio servers cannot run here"),
                "mcp-${config.id}", config.timeoutSec,
            )
            "http-sse" -> LegacySseMcpEndpoint.connect(config.id, config.url, http, headers, config.timeoutSec)
            else -> HttpMcpEndpoint.connect(config.id, config.url, http, headers, config.timeoutSec)
        }.getOrThrow()
    }

    private suspend fun oauthToken(id: String): String? {
        val tokens = secret(OAUTH + id)?.let { json.decodeFromString<McpOAuthTokens>(it) } ?: return null
        if (tokens.expiresAt == null || tokens.expiresAt > System.currentTimeMillis()) return tokens.accessToken
        val fresh = McpOAuth(http).refresh(tokens)
        putSecret(OAUTH + id, json.encodeToString(fresh))
        return fresh.accessToken
    }

    private fun validate(config: McpServerConfig) {
        require(config.name.isNotBlank()) { "Give the server a name." }
        if (config.transport == "stdio") {
            require(parseStdioCommand(config.command).isNotEmpty()) { "Enter the command that starts the server." }
            return
        }
        val url = config.url.toHttpUrlOrNull() ?: throw IllegalArgumentException("Enter the server's http(s) address.")
        require(url.isHttps || config.allowLocalHttp) { "Use https, or allow local HTTP for this server." }
    }

    private fun load(): List<McpServerConfig> =
        runCatching { json.decodeFromString<List<McpServerConfig>>(prefs.getString(SERVERS, null) ?: "[]") }
            .getOrDefault(emptyList())

    private fun save(list: List<McpServerConfig>) {
        check(prefs.edit().putString(SERVERS, json.encodeToString(list)).commit()) { "Could not save the servers." }
        _servers.value = list
    }

    private fun putSecret(key: String, value: String) {
        val sealed = Base64.encodeToString(cipher.encrypt(value.toByteArray()), Base64.NO_WRAP)
        check(prefs.edit().putString(key, sealed).commit()) { "Could not save the secret." }
    }

    private fun secret(key: String): String? = prefs.getString(key, null)?.let {
        String(cipher.decrypt(Base64.decode(it, Base64.NO_WRAP)))
    }

    private inline fun <T> McpEndpoint.use(block: (McpEndpoint) -> T): T =
        try { block(this) } finally { (this as? Closeable)?.close() }

    companion object {
        private const val SERVERS = "servers"
        private const val TOKEN = "token:"
        private const val OAUTH = "oauth:"
        private const val SIGN_IN_MS = 5 * 60_000L

        fun create(context: Context, stdio: McpStdioLauncher? = null) = McpServerStore(
            context.getSharedPreferences("mcp_servers", Context.MODE_PRIVATE), KeystoreKeyCipher("mika-mcp-servers"),
            stdio = stdio,
        )
    }
}
