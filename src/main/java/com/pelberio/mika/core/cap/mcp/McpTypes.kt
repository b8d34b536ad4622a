package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response

/** What a tool call, resource read or prompt get gave, as text for the model. */
data class McpResult(val text: String, val isError: Boolean = false, val costUnits: Long = 0)

data class McpAnnotations(val readOnlyHint: Boolean?, val destructiveHint: Boolean?, val openWorldHint: Boolean?)

data class McpToolDescriptor(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val annotations: McpAnnotations,
    val estimatedCostUnits: Long,
)

data class McpResourceDescriptor(val uri: String, val name: String, val description: String, val mimeType: String?)

data class McpPromptArgument(val name: String, val description: String, val required: Boolean)

data class McpPromptDescriptor(val name: String, val description: String, val arguments: List<McpPromptArgument>)

/** What the `initialize` handshake and the listings told about a server. */
data class McpHandshakeInfo(
    val protocolVersion: String,
    val serverName: String?,
    val instructions: String?,
    val tools: List<McpToolDescriptor>,
    val resources: List<McpResourceDescriptor>,
    val prompts: List<McpPromptDescriptor>,
)

/** Whether a server's read-only hints may lower the approval its tools need. */
enum class McpTrust { Restricted, TrustAnnotations }

/** One server's cost allowance, shared by its tools; null [maxCostUnits] means no limit. */
class McpBudget(private val maxCostUnits: Long?) {
    private val used = AtomicLong()

    /** Charges [units]; false (and nothing charged) when that would pass the limit. */
    fun charge(units: Long): Boolean {
        if (maxCostUnits == null) return true
        while (true) {
            val now = used.get()
            if (now + units > maxCostUnits) return false
            if (used.compareAndSet(now, now + units)) return true
        }
    }
}

/** Keeps results too long to show whole; [save] gives a reference to the full text, or null. */
fun interface McpResultStore {
    fun save(serverId: String, name: String, text: String): String?
}

class McpClientException(message: String) : IOException(message)

class McpOAuthException(val code: String) : Exception(code)

data class McpOAuthServer(
    val authorizationEndpoint: HttpUrl,
    val tokenEndpoint: HttpUrl,
    val registrationEndpoint: HttpUrl?,
    val resource: HttpUrl,
    val scope: String?,
)

@Serializable
data class McpOAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Long?,
    val clientId: String,
    val clientSecret: String?,
    val tokenEndpoint: String,
    val resource: String?,
)

/** A stdio server's process: the sandbox's guest process. */
typealias McpStdioProcess = SandboxProcess

/** Starts a stdio MCP server's [command] in [workspace]. */
fun interface McpStdioLauncher {
    suspend fun launch(workspace: String, command: List<String>): McpStdioProcess
}

/** The legacy transport's result renderers: the same as the other transports'. */
internal object LegacyResultReader {
    fun resultToResource(o: JsonObject) = mcpResourceResult(o)
    fun resultToPrompt(o: JsonObject) = mcpPromptResult(o)
    fun resultToMcpResult(o: JsonObject) = mcpToolResult(o)
}

internal fun JsonObject.mcpToolResult() = mcpToolResult(this)
internal fun JsonObject.mcpResourceResult() = mcpResourceResult(this)
internal fun JsonObject.mcpPromptResult() = mcpPromptResult(this)
internal fun JsonElement?.mcpErrorMessage(fallback: String = "JSON-RPC error") = mcpErrorMessage(this, fallback)

internal val JSON_MEDIA = "application/json".toMediaType()

/** The response headers of [this] call; the response stays open for the caller. Cancelling cancels the call. */
internal suspend fun Call.awaitStream(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        override fun onResponse(call: Call, response: Response) {
            if (cont.isActive) cont.resume(response) else response.close()
        }
    })
}

/** Like [awaitStream], within [timeoutSec]. */
internal suspend fun Call.await(timeoutSec: Int): Response = withTimeout(timeoutSec * 1_000L) { awaitStream() }

/** Runs [call] within [timeoutSec] and [read]s its response, which is closed afterwards. */
internal suspend fun <T> awaitBody(call: Call, timeoutSec: Int, read: (Response) -> T): T =
    call.await(timeoutSec).use(read)
