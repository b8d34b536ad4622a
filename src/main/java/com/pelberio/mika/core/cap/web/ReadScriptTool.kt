/*
 * Evaluates a script in the web tab and turns the outcome into a tool result. Tab crashes,
 * hand-overs and open dialogs become failure codes, and a successful value comes back wrapped as
 * untrusted along with an observation that carries the raw JSON.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.uistate.lastSnapshot

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Shared schema for timeoutMs, whose bounds match the 1000-30000 range that callers read with
 * their own default of 10000.
 */
internal fun timeoutProp(): JsonObject = int("Time limit, 1000-30000 ms (default 10000).", 1000, 30000)

/** Evaluates [code] in the current tab and reports its result, labelled with [what] for the observation. */
internal suspend fun readScript(
    ctx: ToolContext,
    code: String,
    args: JsonObject,
    timeoutMs: Int,
    what: String,
): ToolExecution {
    val r =
        try {
            ctx.web!!.evaluate(code, timeoutMs.toLong(), args)
        } catch (e: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (e: WebTabHandedOver) {
            return failCode("handed_over")
        } catch (e: WebDialogOpen) {
            return failCode("dialog_open")
        }
    // Read after evaluation, so the label uses the last snapshot's URL; a null URL is passed on to
    // webRead and replaced by a fixed placeholder in the label text.
    val url = ctx.lastSnapshot?.web?.url
    when (r) {
        is EvalJs.Failed -> return fail(r.error, r.message)
        is EvalJs.Ok -> {
            return ok {
                put("result", Untrusted.wrap(r.json))
                put("truncated", r.truncated)
                if (r.fresh) put("state", "new")
            }.observing(webRead("$what(${url ?: "当前网页"})\n${r.json}", url))
        }
    }
}
