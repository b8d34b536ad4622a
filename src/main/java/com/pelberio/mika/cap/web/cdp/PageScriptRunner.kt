package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.PageScriptProtocol
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.cdp.CdpException
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpTimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one user snippet inside an isolated world of the page's main frame. The tab is driven only
 * through the supplied [CdpSession] ([session], optionally on a target [sessionId]).
 */
class PageScriptRunner(
    private val session: CdpSession,
    private val sessionId: String? = null,
    private val preflight: suspend () -> ScriptRun.Failed? = { null },
) {

    /** Drive one snippet to a [ScriptRun]. Suspends until the run's result is ready. */
    suspend fun run(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun = coroutineScope {
        val world = "mika-script-" + UUID.randomUUID().toString()
        val result = CompletableDeferred<ScriptRun>()
        // An unlimited buffer means sending to this channel never suspends the sender.
        val scriptChannel = Channel<Any>(Channel.UNLIMITED)
        val mutex = Mutex()
        // -1 means no context yet. These ids are set only after setUp succeeds.
        val scriptCtx = AtomicInteger(-1)
        val passive = java.util.concurrent.atomic.AtomicBoolean(false)
        val frame = AtomicReference<String?>(null)
        val readerCtx = AtomicInteger(-1)

        // UNDISPATCHED runs watch on this thread until its first suspension, so it has started
        // before setUp sends any command.
        launch(start = CoroutineStart.UNDISPATCHED) {
            watch(scriptCtx, passive, frame, result, mutex)
        }
        try {
            val worlds = try {
                setUp(world).also {
                    frame.set(it.frameId)
                    readerCtx.set(it.reader)
                    scriptCtx.set(it.script)
                }
            } catch (e: CdpException) {
                // setUp reports its own failures (no frame, no context, prelude or reader errors)
                // as CdpException with code 0, so all of them end here as devtools_unavailable.
                return@coroutineScope ScriptRun.Failed(
                    "devtools_unavailable",
                    "could not prepare the page for scripts: ${e.errorMessage}",
                )
            } catch (e: CdpTimeoutException) {
                return@coroutineScope ScriptRun.Failed("devtools_unavailable", "the page did not answer in time")
            }
            launch { feedBridge(result, bridge, scriptChannel, worlds.script) }
            launch { feedScript(result, passive, code, worlds.script) }
            launch { pump(scriptChannel, mutex, result, bridge, passive, readerCtx, worlds.script) }
            launch { guardTimeout(timeoutMs, mutex, result) }
            val completed = result.await()
            // Wait until no one holds the mutex before cleaning up.
            mutex.withLock { }
            completed
        } finally {
            // NonCancellable lets cleanup's suspending calls finish even when this scope is being
            // cancelled. The early returns above also reach this, possibly with scriptCtx still
            // -1.
            withContext(NonCancellable) { cleanup(scriptCtx, passive) }
            // Stop the coroutines still running in this scope.
            coroutineContext.cancelChildren()
        }
    }

    /**
     * Evaluates a read in the given context. Results longer than [READ_RESULT_MAX_CHARS] characters
     * are answered with a `too_large` error instead of the value.
     */
    private suspend fun readPage(ctx: Int, spec: JsonObject): JsonObject {
        val result = session.send(
            "Runtime.evaluate",
            buildJsonObject {
                put("expression", PageScriptProtocol.read(spec))
                put("contextId", ctx)
                put("returnByValue", true)
            },
            sessionId,
            STEP_TIMEOUT_MS,
        )
        // Only an object value counts as a read. A primitive, null or missing value is reported as
        // read_failed, as a thrown page exception is.
        val value = (result["result"] as? JsonObject)?.get("value") as? JsonObject
        if (result["exceptionDetails"] != null || value == null) {
            return buildJsonObject {
                put("ok", false)
                put("error", "read_failed")
                put("message", "the page could not be read")
            }
        }
        // The limit is on the serialized JSON text, so keys, quotes and escapes count toward the
        // 200_000 characters.
        if (value.toString().length > READ_RESULT_MAX_CHARS) {
            return buildJsonObject {
                put("ok", false)
                put("error", "too_large")
                put("message", "the result is too large; ask for fewer items (limit), fewer fields or a smaller maxChars")
            }
        }
        return value
    }

    /** Creates the snippet and reader worlds on the main frame and installs their scripts. */
    private suspend fun setUp(world: String): Worlds {
        session.send("Page.enable", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        session.send("Network.enable", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        val tree = session.send("Page.getFrameTree", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        // The root of the frame tree is the main frame, and both worlds are created on it.
        val frameId = tree["frameTree"]?.jsonObject?.get("frame")?.jsonObject?.get("id")?.jsonPrimitive
            ?.content
            ?: throw CdpException(0, "no main frame", "Page.getFrameTree")

        // Snippet world: carries the prelude.
        val script = session.send(
            "Page.createIsolatedWorld",
            buildJsonObject {
                put("frameId", frameId)
                put("worldName", world)
                // The misspelling is the protocol's own parameter name. The corrected spelling is
                // not that parameter.
                put("grantUniveralAccess", false)
            },
            sessionId,
            STEP_TIMEOUT_MS,
        )["executionContextId"]?.jsonPrimitive?.intOrNull
            ?: throw CdpException(0, "no execution context", "Page.createIsolatedWorld")
        install(script, PageScriptProtocol.PRELUDE)

        // Reader world: carries the reader script.
        val reader = session.send(
            "Page.createIsolatedWorld",
            buildJsonObject {
                put("frameId", frameId)
                // The reader world reuses the snippet world's UUID. For example,
                // mika-script-<uuid> becomes mika-reader-<uuid>.
                put("worldName", "mika-reader-" + world.removePrefix("mika-script-"))
                put("grantUniveralAccess", false)
            },
            sessionId,
            STEP_TIMEOUT_MS,
        )["executionContextId"]?.jsonPrimitive?.intOrNull
            ?: throw CdpException(0, "no execution context", "Page.createIsolatedWorld")
        install(reader, PageScriptProtocol.READER)

        return Worlds(frameId, script, reader)
    }

    private suspend fun install(ctx: Int, source: String) {
        val result = session.send(
            "Runtime.evaluate",
            buildJsonObject { put("expression", source); put("contextId", ctx); put("returnByValue", true) },
            sessionId,
            STEP_TIMEOUT_MS,
        )
        (result["exceptionDetails"] as? JsonObject)?.let {
            // Only the first element of PageScriptProtocol.error becomes the message. Code 0 marks
            // a failure raised here, not by the protocol.
            throw CdpException(0, PageScriptProtocol.error(it).first, "Runtime.evaluate")
        }
    }

    // Yields null for a missing key, a nested object or array, or a JSON null.
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

    // URLs are cut to 200 characters. A missing or non-string url gives an empty string.
    private fun JsonObject.requestUrl(): String =
        (((this["request"] as? JsonObject)?.get("url")) as? JsonPrimitive)?.contentOrNull?.take(200) ?: ""

    private class Worlds(val frameId: String, val script: Int, val reader: Int)

    private companion object {
        const val READ_RESULT_MAX_CHARS = 200_000
        const val STEP_TIMEOUT_MS = 3_000L
        const val TICK_MS = 100L
        const val BLOCKED_NETWORK = "blocked_network"
        const val BLOCKED_NAVIGATION = "blocked_navigation"
        /**
         * Case-insensitive substring match, so any message containing "context" matches.
         */
        val CONTEXT_GONE =
            Regex("context|destroyed|Inspected target navigated", RegexOption.IGNORE_CASE)
    }
}
