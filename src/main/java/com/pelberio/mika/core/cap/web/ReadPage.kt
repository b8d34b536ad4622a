package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import kotlinx.serialization.json.put

/** web_read_page — the current page's text (untrusted), a slice at a time. */
object ReadPage : WebTool {
    override val verb = Verb.ReadPage
    override val label = "阅读网页"
    override val risk = Risk.Read

    override val def = ToolDef(
        name = "web_read_page",
        description = Prompts.tool("web_read_page"),
        properties = mapOf(
            "maxChars" to int("Most characters to return, 500-30000 (default 8000).", 500, 30000),
            "offset" to int("Where to go on reading: the nextOffset of the previous read (default 0).", 0),
        ),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val page = try {
            ctx.web!!.readPage(args.int("maxChars", 500, 30000) ?: 8000, args.int("offset", 0, Int.MAX_VALUE) ?: 0)
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        }
        if (page.error != null) return failCode(page.error)
        return ok {
            put("url", page.url)
            put("title", page.title)
            put("text", Untrusted.wrap(page.text))
            put("truncated", page.truncated)
            page.nextOffset?.let { put("nextOffset", it) }
            page.quality?.let { put("quality", it) }
        }.observing(webRead(page.text, page.url))
    }
}
