/*
 * Asks the active web session to keep the current page open after the task ends, or to withdraw an
 * earlier keep when keep is false. execute reads a trimmed reason and the keep flag, which
 * defaults to true, then calls keepOpen on the web context. It turns each known exception, and a
 * null result, into its own failure code. On success it builds a reply from the KeepOpenResult
 * fields plus a feedback hint. logTarget uses the reason as the logged target.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 让当前页面在任务结束后继续开着；keep 为 false 时撤回本任务里先前的保留。
 */
object KeepOpen : WebTool {
    override val verb = Verb.KeepOpen
    override val label = "保持网页开着"
    override val risk = Risk.Write

    override val logged = true

    override val def = ToolDef(
        name = "web_keep_open",
        description = Prompts.tool("web_keep_open", "hours" to 2),
        properties = mapOf(
            "reason" to str("Why this page must keep running after the task, in a few words (e.g. the user wants the video to keep playing)."),
            "keep" to buildJsonObject {
                // This is a raw JSON-schema boolean, and when it is omitted execute treats it as
                // true.
                put("type", "boolean")
                put("description", "false takes back an earlier keep in this task (default true).")
            }
        ),
        required = listOf("reason")
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val reason = args.str("reason", max = 200)!!.trim()
        val keep = args.bool("keep", true)
        // The try is an expression, so each catch returns from execute at once, and the elvis
        // turns a null keepOpen result into no_tab_open.
        val r = try {
            ctx.web!!.keepOpen(keep, reason)
        } catch (e: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (e: WebTabIsUsers) {
            return failCode("users_page")
        } catch (e: UnsupportedOperationException) {
            return failCode("keep_open_unavailable")
        } ?: return failCode("no_tab_open")
        return ok {
            put("keep", r.keep)
            // Each optional field is written only when it is non-null, so the reply leaves keys
            // out rather than sending nulls.
            r.tabId?.let { put("tabId", it) }
            r.host?.let { put("site", it) }
            r.title?.let { put("title", it) }
            // hours, replaces and the matching hint appear only for a keep. A take-back reply
            // carries only keep, the identifying fields and the taken_back hint.
            if (r.keep) {
                put("hours", r.hours)
                r.replaces?.let { put("replaces", it) }
                // Hours go into the feedback text as a string, for example hours 2 becomes "2".
                put("hint",
                    if (r.replaces != null) Feedback.format("keep_open.replaces",
                        "site" to r.replaces, "hours" to r.hours.toString())
                    else Feedback.format("keep_open.kept", "hours" to r.hours.toString()))
            } else {
                put("hint", Feedback.get("keep_open.taken_back"))
            }
        }
    }

    /**
     * This reads the reason from the raw argument object and gives null if it is absent.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        o.argStr("reason")
}
