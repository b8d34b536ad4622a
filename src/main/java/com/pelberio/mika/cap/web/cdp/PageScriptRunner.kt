/*
 * Runs one user snippet in a fresh isolated world of a tab's main frame over a DevTools session
 * and reduces whatever happens to a single ScriptRun. run first creates two worlds, one for the
 * snippet with a prelude and one for page reads with a reader script, and then launches an event
 * watcher, a bridge listener, the evaluation itself, a call pump and a timeout guard. All of these
 * race to complete one shared CompletableDeferred, and only the first outcome counts. Atomic
 * holders pass the frame and context ids from setUp to the watcher, which was started before them.
 * The passive flag records that the page went away, which changes how failures are reported and
 * whether the binding is removed.
 */
package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.PageScriptProtocol
import com.pelberio.mika.core.cap.web.SCRIPT_MAX_TIMEOUT_MS
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptCall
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one user snippet inside an isolated world of the page's main frame. The tab is driven only
 * through the supplied [CdpSession] ([session], optionally on a target [sessionId]).
 */
class PageScriptRunner(
    internal val session: CdpSession,
    internal val sessionId: String? = null,
    internal val preflight: suspend () -> ScriptRun.Failed? = { null },
) {

    /** Drive one snippet to a [ScriptRun]. Suspends until the run's result is ready. */
    suspend fun run(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun = coroutineScope {
        // The random UUID gives every run its own world name, and setUp derives the reader world's
        // name from the same suffix.
        val world = "mika-script-" + UUID.randomUUID().toString()
        // Completed by whichever coroutine settles the run first; later complete calls return
        // false and change nothing.
        val result = CompletableDeferred<ScriptRun>()
        // Unlimited capacity means the binding listener's send never suspends while events keep
        // arriving; the pump drains the channel.
        val scriptChannel = Channel<ScriptCall>(Channel.UNLIMITED)
        val mutex = Mutex()
        // Stays -1 until setUp returns; the network check in watch requires a value of at least 0,
        // so requests made during setup are ignored.
        val scriptCtx = AtomicInteger(-1)
        // Set once the snippet's world is destroyed or the frame navigates; feedScript then
        // reports Navigated and cleanup skips removing the binding.
        val passive = java.util.concurrent.atomic.AtomicBoolean(false)
        // Stays null until setUp finishes, so frame events arriving before that match nothing.
        val frame = AtomicReference<String?>(null)
        val readerCtx = AtomicInteger(-1)

        // Started undispatched so the watcher reaches its event collection before setUp sends its
        // first command.
        launch(start = CoroutineStart.UNDISPATCHED) {
            watch(scriptCtx, passive, frame, result, mutex)
        }
        try {
            // Setup failures are returned as devtools_unavailable; the finally block still runs
            // cleanup and cancels the watcher.
            val worlds = try {
                setUp(world).also {
                    // Publishes the ids to the atomics that the already-running watcher and the
                    // pump read.
                    frame.set(it.frameId)
                    readerCtx.set(it.reader)
                    scriptCtx.set(it.script)
                }
            } catch (e: CdpException) {
                return@coroutineScope ScriptRun.Failed(
                    "devtools_unavailable",
                    "could not prepare the page for scripts: ${e.errorMessage}",
                )
            } catch (e: CdpTimeoutException) {
                return@coroutineScope ScriptRun.Failed("devtools_unavailable", "the page did not answer in time")
            }
            launch { feedBridge(result, bridge, scriptChannel, worlds.script) }
            // feedBridge, feedScript, pump and guardTimeout race on result, and each is given the
            // snippet world's context id.
            launch { feedScript(result, passive, code, worlds.script) }
            launch { pump(scriptChannel, mutex, result, bridge, passive, readerCtx, worlds.script) }
            launch { guardTimeout(timeoutMs, mutex, result) }
            // Returns at the first outcome, while the other coroutines may still be running.
            val completed = result.await()
            // Wait until no one holds the mutex before cleaning up.
            mutex.withLock { }
            completed
        } finally {
            // NonCancellable lets the removeBinding request still be sent when run itself is being
            // cancelled.
            withContext(NonCancellable) { cleanup(scriptCtx, passive) }
            // Stop the coroutines still running in this scope.
            coroutineContext.cancelChildren()
        }
    }

    /**
     * Evaluates a read in the given context. Results longer than [READ_RESULT_MAX_CHARS] characters
     * are answered with a `too_large` error instead of the value.
     */
    internal suspend fun readPage(ctx: Int, spec: JsonObject): JsonObject {
        // returnByValue makes the reply carry the JSON value itself rather than a handle to a
        // remote object.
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
        // A thrown exception or any result that is not an object is reported as read_failed.
        val value = (result["result"] as? JsonObject)?.get("value") as? JsonObject
        if (result["exceptionDetails"] != null || value == null) {
            return buildJsonObject {
                put("ok", false)
                put("error", "read_failed")
                put("message", "the page could not be read")
            }
        }
        // The length is measured on the serialized JSON, so a 250,000-character value exceeds
        // 200,000 and is replaced with too_large.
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
        // Page and Network are enabled so that watch receives frame and request events.
        session.send("Page.enable", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        session.send("Network.enable", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        val tree = session.send("Page.getFrameTree", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS)
        // The main frame is the root of the frame tree; if it is missing, a CdpException is
        // thrown, which run turns into devtools_unavailable.
        val frameId = tree["frameTree"]?.jsonObject?.get("frame")?.jsonObject?.get("id")?.jsonPrimitive
            ?.content
            ?: throw CdpException(0, "no main frame", "Page.getFrameTree")

        // Snippet world: carries the prelude.
        val script = session.send(
            "Page.createIsolatedWorld",
            buildJsonObject {
                put("frameId", frameId)
                put("worldName", world)
                put("grantUniveralAccess", false)
            },
            sessionId,
            STEP_TIMEOUT_MS,
        )["executionContextId"]?.jsonPrimitive?.intOrNull
            ?: throw CdpException(0, "no execution context", "Page.createIsolatedWorld")
        // If the prelude throws, install raises CdpException, which aborts setup.
        install(script, PageScriptProtocol.PRELUDE)

        // Reader world: carries the reader script.
        val reader = session.send(
            "Page.createIsolatedWorld",
            buildJsonObject {
                put("frameId", frameId)
                // For example, "mika-script-<uuid>" becomes "mika-reader-<uuid>".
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

    // Evaluates a setup script in ctx and converts any exception it raises into a CdpException
    // carrying the first element of PageScriptProtocol.error.
    private suspend fun install(ctx: Int, source: String) {
        val result = session.send(
            "Runtime.evaluate",
            buildJsonObject { put("expression", source); put("contextId", ctx); put("returnByValue", true) },
            sessionId,
            STEP_TIMEOUT_MS,
        )
        (result["exceptionDetails"] as? JsonObject)?.let {
            throw CdpException(0, PageScriptProtocol.error(it).first, "Runtime.evaluate")
        }
    }

    /**
     * Ends the run when its page goes away: the script's world destroyed or the main frame
     * navigated (Navigated, or blocked_navigation when the script itself started it outside a
     * bridge call), or a request the script's own code sent (blocked_network). A bridge call in
     * progress ([mutex] held) is left to notice [passive] itself.
     */
    private suspend fun watch(
        scriptCtx: AtomicInteger,
        passive: AtomicBoolean,
        frame: AtomicReference<String?>,
        result: CompletableDeferred<ScriptRun>,
        mutex: Mutex,
    ) {
        // The scope keeps watch suspended while events are collected, until run cancels its
        // children.
        coroutineScope {
            // Collection starts before Runtime.enable is sent, so the events that follow enabling
            // are not missed.
            launch(start = CoroutineStart.UNDISPATCHED) {
                session.allEvents.collect { e ->
                    if (sessionId != null && e.sessionId != sessionId) return@collect
                    val p = e.params ?: return@collect
                    when (e.method) {
                        "Runtime.executionContextDestroyed" -> if (p.int("executionContextId") == scriptCtx.get()) {
                            passive.set(true)
                            if (!mutex.isLocked) result.complete(ScriptRun.Navigated)
                        }
                        "Page.frameRequestedNavigation" -> if (p.str("frameId") == frame.get() && !mutex.isLocked) {
                            result.complete(ScriptRun.Failed(BLOCKED_NAVIGATION, "page scripts may not navigate; use the navigate action"))
                        }
                        "Page.frameNavigated" -> if ((p["frame"] as? JsonObject)?.str("id") == frame.get()) {
                            passive.set(true)
                            if (!mutex.isLocked) result.complete(ScriptRun.Navigated)
                        }
                        "Network.requestWillBeSent" -> if (scriptCtx.get() >= 0 && !mutex.isLocked && fromScript(p)) {
                            result.complete(ScriptRun.Failed(BLOCKED_NETWORK, "page scripts may not send requests: ${p.requestUrl()}"))
                        }
                    }
                }
            }
            // Runtime.enable makes the browser send execution context events; if enabling fails,
            // watch still keeps listening.
            runCatching { session.send("Runtime.enable", JsonObject(emptyMap()), sessionId, STEP_TIMEOUT_MS) }
        }
    }

    // A request started by code without a source URL: code evaluated over DevTools, as the script is.
    private fun fromScript(p: JsonObject): Boolean {
        // For example, a fetch from the snippet has initiator type "script" and only frames with
        // empty URLs, which yields true; a page script with a URL yields false, as does an empty
        // stack.
        val initiator = p["initiator"] as? JsonObject ?: return false
        if (initiator.str("type") != "script") return false
        val frames = ((initiator["stack"] as? JsonObject)?.get("callFrames") as? kotlinx.serialization.json.JsonArray)
            ?.mapNotNull { it as? JsonObject } ?: return false
        return frames.isNotEmpty() && frames.all { it.str("url").isNullOrEmpty() }
    }

    /** Passes the script's bridge calls, made through the [PageScriptProtocol.BINDING], on to [channel]. */
    private suspend fun feedBridge(
        result: CompletableDeferred<ScriptRun>,
        @Suppress("UNUSED_PARAMETER") bridge: ScriptBridge,
        channel: Channel<ScriptCall>,
        ctx: Int,
    ) {
        coroutineScope {
            launch(start = CoroutineStart.UNDISPATCHED) {
                // Collection starts before Runtime.addBinding is sent, so the first call is not
                // missed.
                session.allEvents.collect { e ->
                    if (e.method != "Runtime.bindingCalled" || (sessionId != null && e.sessionId != sessionId)) return@collect
                    val p = e.params ?: return@collect
                    // Calls from other bindings or other contexts, such as the reader world, are
                    // skipped.
                    if (p.str("name") != PageScriptProtocol.BINDING || p.int("executionContextId") != ctx) return@collect
                    // The payload must be a JSON object with an integer id and a string op, while
                    // args defaults to an empty object; payloads that are not valid are dropped.
                    val call = runCatching {
                        val o = Json.parseToJsonElement(p.str("payload").orEmpty()) as JsonObject
                        ScriptCall(o.int("id")!!, o.str("op")!!, o["args"] as? JsonObject ?: JsonObject(emptyMap()))
                    }.getOrNull() ?: return@collect
                    channel.send(call)
                }
            }
            try {
                session.send("Runtime.addBinding", buildJsonObject {
                    put("name", PageScriptProtocol.BINDING)
                    put("executionContextId", ctx)
                }, sessionId, STEP_TIMEOUT_MS)
            } catch (e: CdpException) {
                // Without the binding, the script cannot reach the bridge, so the run ends here.
                result.complete(ScriptRun.Failed("devtools_unavailable", "the page script bridge could not be set up"))
            }
        }
    }

    /** Runs [code], the body of an async function, in the script world [ctx]. */
    private suspend fun feedScript(result: CompletableDeferred<ScriptRun>, passive: AtomicBoolean, code: String, ctx: Int) {
        val r = try {
            session.send("Runtime.evaluate", buildJsonObject {
                // Wrapping the code as an async function body allows await and return;
                // awaitPromise waits for it to settle, so "return 1+1" yields Finished(2).
                put("expression", "(async function(){\n$code\n})()")
                put("contextId", ctx)
                put("awaitPromise", true)
                put("returnByValue", true)
            }, sessionId, SCRIPT_SEND_MS)
        } catch (e: CdpException) {
            // A failed send after the world was lost, flagged by passive or by error text matching
            // CONTEXT_GONE, counts as Navigated; any other failure is a script_error.
            result.complete(
                if (passive.get() || CONTEXT_GONE.containsMatchIn(e.errorMessage)) ScriptRun.Navigated
                else ScriptRun.Failed("script_error", e.errorMessage),
            )
            return
        }
        (r["exceptionDetails"] as? JsonObject)?.let {
            // A snippet that throws or rejects ends up here.
            result.complete(ScriptRun.Failed("script_error", PageScriptProtocol.error(it).first))
            return
        }
        // A result without a value field, such as undefined, becomes JsonNull.
        result.complete(ScriptRun.Finished((r["result"] as? JsonObject)?.get("value") ?: JsonNull))
    }

    // Hands the channel, the mutex, the shared flags and this runner to runScriptCalls.
    private suspend fun pump(
        channel: Channel<ScriptCall>,
        mutex: Mutex,
        result: CompletableDeferred<ScriptRun>,
        bridge: ScriptBridge,
        passive: AtomicBoolean,
        readerCtx: AtomicInteger,
        ctx: Int,
    ) = runScriptCalls(channel, mutex, result, this, bridge, passive, readerCtx, ctx)

    // Hands the run's timeout, the mutex and the result to watchScriptTimeout.
    private suspend fun guardTimeout(timeoutMs: Long, mutex: Mutex, result: CompletableDeferred<ScriptRun>) =
        watchScriptTimeout(timeoutMs, mutex, result)

    /** Takes the bridge binding away; its world goes with the page. Failures are ignored. */
    private suspend fun cleanup(@Suppress("UNUSED_PARAMETER") scriptCtx: AtomicInteger, passive: AtomicBoolean) {
        // Once the page has gone away, the binding is left alone.
        if (passive.get()) return
        runCatching {
            // The binding is removed by name alone, with no context id.
            session.send("Runtime.removeBinding", buildJsonObject { put("name", PageScriptProtocol.BINDING) }, sessionId, STEP_TIMEOUT_MS)
        }
    }

    // Returns null when the key is absent or its value is not a primitive.
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    // Returns null when the value is absent, not a primitive or not an integer.
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

    // The URL is capped at 200 characters for the blocked_network message and is empty when
    // absent.
    private fun JsonObject.requestUrl(): String =
        (((this["request"] as? JsonObject)?.get("url")) as? JsonPrimitive)?.contentOrNull?.take(200) ?: ""

    // Holds the main frame id and the two context ids returned by setUp.
    private class Worlds(val frameId: String, val script: Int, val reader: Int)

    private companion object {
        const val READ_RESULT_MAX_CHARS = 200_000
        /**
         * Applies to each individual DevTools command other than the snippet evaluation.
         */
        const val STEP_TIMEOUT_MS = 3_000L
        const val TICK_MS = 100L
        /** What one evaluate of the script may take; the run's own timeout comes first. */
        const val SCRIPT_SEND_MS = SCRIPT_MAX_TIMEOUT_MS + 10_000L
        const val BLOCKED_NETWORK = "blocked_network"
        const val BLOCKED_NAVIGATION = "blocked_navigation"
        /**
         * Matched case-insensitively against failure text; for example, "Execution context was
         * destroyed." matches.
         */
        val CONTEXT_GONE =
            Regex("context|destroyed|Inspected target navigated", RegexOption.IGNORE_CASE)
    }
}
