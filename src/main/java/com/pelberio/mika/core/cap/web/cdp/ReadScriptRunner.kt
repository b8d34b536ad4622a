package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.cap.web.EvalJs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Runs read scripts in an isolated world of the page's main frame, so the page's own globals
 * can neither see nor change them. The script is an async function body; `args` holds its
 * arguments. Its value comes back as JSON, cut at [MAX_CHARS].
 */
class ReadScriptRunner(val session: CdpSession) {
    suspend fun run(script: String, args: JsonObject?, timeoutMs: Long): EvalJs {
        val (frameId, loaderBefore) = mainFrame()
        val world = session.send("Page.createIsolatedWorld", buildJsonObject {
            put("frameId", frameId)
            put("worldName", WORLD)
        })
        val contextId = (world["executionContextId"] as? JsonPrimitive)?.intOrNull
            ?: return EvalJs.Failed("devtools_unavailable", "No script world could be made for this page.")
        suspend fun evaluate(body: String): JsonObject = session.send("Runtime.evaluate", buildJsonObject {
            put("expression", "(async function(args){\n$body\n})(${args ?: JsonObject(emptyMap())})" +
                ".then(function(v){return v===undefined?null:JSON.stringify(v);})")
            put("contextId", contextId)
            put("returnByValue", true)
            put("awaitPromise", true)
            put("timeout", timeoutMs.toDouble())
        }, timeoutMs = timeoutMs + GRACE_MS)
        val r = try {
            // One expression ("document.title") is returned; a body that does not parse as one runs as written.
            val asExpression = if (RETURN.containsMatchIn(script)) null else evaluate("return (\n$script\n);")
            if (asExpression == null || isSyntaxError(asExpression)) evaluate(script) else asExpression
        } catch (e: CdpTimeoutException) {
            return EvalJs.Failed("timeout", "The script did not finish within $timeoutMs ms.")
        }
        (r["exceptionDetails"] as? JsonObject)?.let {
            return EvalJs.Failed("script_error", CdpEvaluationException(it).message ?: "The script threw.")
        }
        val json = (r["result"]?.jsonObject?.get("value") as? JsonPrimitive)?.contentOrNull ?: "null"
        val fresh = runCatching { mainFrame().second != loaderBefore }.getOrDefault(true)
        return EvalJs.Ok(json.take(MAX_CHARS), json.length > MAX_CHARS, fresh)
    }

    private fun isSyntaxError(r: JsonObject): Boolean =
        ((r["exceptionDetails"] as? JsonObject)?.get("exception") as? JsonObject)
            ?.get("className")?.let { (it as? JsonPrimitive)?.contentOrNull } == "SyntaxError"

    /** The main frame's id and the loader of its current document. */
    private suspend fun mainFrame(): Pair<String, String?> {
        val frame = session.send("Page.getFrameTree")["frameTree"]?.jsonObject?.get("frame")?.jsonObject
        val id = (frame?.get("id") as? JsonPrimitive)?.contentOrNull ?: throw CdpException(0, "no main frame", "Page.getFrameTree")
        return id to (frame["loaderId"] as? JsonPrimitive)?.contentOrNull
    }

    private companion object {
        const val WORLD = "mika-read"
        const val MAX_CHARS = 20_000
        const val GRACE_MS = 2_000L
        val RETURN = Regex("\\breturn\\b")
    }
}
