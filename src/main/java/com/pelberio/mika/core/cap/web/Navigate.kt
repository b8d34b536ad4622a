package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.DwellStop
import com.pelberio.mika.core.uistate.dwellStopped
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

/** web_navigate — opens an address in the current tab or a new one, after the page pacing's wait. */
object Navigate : WebTool {
    override val verb = Verb.Navigate
    override val label = "打开网页"
    override val risk = Risk.External
    override val logged = true

    override val def = ToolDef(
        name = "web_navigate",
        description = Prompts.tool("web_navigate"),
        properties = mapOf(
            "url" to str("The http or https address to open."),
            "newTab" to bool("Open it in a new tab instead of the current one."),
        ),
        required = listOf("url"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val url = args.str("url", max = 4000)!!.trim()
        if (!WebUrlPolicy.navigable(url)) return fail("url_blocked", Feedback.format("url_blocked", "url" to url))
        val web = ctx.web ?: return failCode("no_web")
        try {
            ctx.dwell?.before(url, web)
        } catch (stop: DwellStop) {
            return stop.dwellStopped()
        }
        val r = try {
            web.navigate(url, args.bool("newTab", false))
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        }
        ctx.dwell?.seen(r.tab.url)
        ctx.session.lastSnapshot = null
        return ok {
            put("url", r.tab.url)
            r.tab.title?.let { put("title", it) }
            put("tabId", r.tab.tabId)
            put("loaded", r.loaded)
            r.httpErrorStatus?.let { put("httpStatus", it) }
            r.error?.let { put("pageError", it) }
            r.requestedUrl?.let { put("requestedUrl", it) }
            r.externalApp?.let { put("externalApp", it.packageName ?: it.url) }
        }
    }
}
