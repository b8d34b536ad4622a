package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.PageScriptProtocol
import com.pelberio.mika.core.cap.web.ScriptAbort
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptCall
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.cdp.CdpException
import com.pelberio.mika.core.cap.web.cdp.CdpTimeoutException

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers the page script's calls in order. Each call is handled while [busy]
 * is held, which keeps [watchScriptTimeout] from counting that time. The run
 * ends as soon as [outcome] is completed.
 */
internal suspend fun runScriptCalls(
    calls: Channel<ScriptCall>,
    busy: Mutex,
    outcome: CompletableDeferred<ScriptRun>,
    runner: PageScriptRunner,
    bridge: ScriptBridge,
    gone: AtomicBoolean,
    reader: AtomicInteger,
    contextId: Int,
) {
    // Calls are answered one at a time in arrival order, and the loop ends when the channel is
    // closed.
    for (call in calls) {
        busy.withLock {
            // This is checked after taking the lock because the timeout watcher may have completed
            // the run while this call waited. Returning inside withLock releases the lock.
            if (outcome.isCompleted) return
            // A refusal from the preflight ends the run.
            runner.preflight()?.let { refused ->
                outcome.complete(refused)
                return
            }

            // Exceptions other than ScriptAbort leave the function with the lock released and
            // outcome still open.
            val answer = try {
                val result = bridge.call(call.op, call.args)
                // An answer carrying a read is replaced by what the page read returns, if anything.
                (result["read"] as? JsonObject)?.let { runner.readPage(reader.get(), it) } ?: result
            } catch (e: ScriptAbort) {
                // A ScriptAbort without a message fails the run with an empty text.
                outcome.complete(ScriptRun.Failed(e.error, e.message ?: ""))
                return
            }

            // A navigation during the call ends the run before the answer is sent back.
            if (gone.get()) {
                outcome.complete(ScriptRun.Navigated)
                return
            }
            // The evaluate is given 3_000 ms, and running out of it fails the run rather than
            // counting as a navigation.
            try {
                runner.session.send(
                    "Runtime.evaluate",
                    buildJsonObject {
                        put("expression", PageScriptProtocol.settle(call.id, answer))
                        put("contextId", contextId)
                    },
                    runner.sessionId,
                    3_000L,
                )
            } catch (_: CdpException) {
                // A failed evaluate counts as a navigation.
                outcome.complete(ScriptRun.Navigated)
                return
            } catch (_: CdpTimeoutException) {
                outcome.complete(ScriptRun.Failed("timeout", "the page stopped answering"))
                return
            }
        }
    }
}
