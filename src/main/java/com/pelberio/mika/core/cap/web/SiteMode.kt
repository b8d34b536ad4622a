/*
 * Checks a required "mode" argument, asks the context's web handle to switch the open tab to its
 * mobile or desktop version, and reports the host, the resulting mode and whether a reload
 * happened. Three tab exceptions map to distinct fail codes, and a null result means no tab is
 * open. A successful switch clears the session's last snapshot.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

/** Switches the active tab between the desktop and mobile version of the site. */
object SiteMode : WebTool {
    override val verb = Verb.SiteMode
    override val label = "切换网页版本"
    override val risk = Risk.Write

    override val def = ToolDef(
        name = "web_site_mode",
        description = Prompts.tool("web_site_mode"),
        properties = mapOf(
            "mode" to str(
                "Version of the site to use.",
                enum = listOf("desktop", "mobile"),
            ),
        ),
        required = listOf("mode"),
    )

    override suspend fun execute(
        arguments: Args,
        ctx: ToolContext,
    ): ToolExecution {
        val mode = arguments.str("mode")!!
        // The schema enum is not relied on: any other value, such as "tablet", raises ArgError
        // here.
        if (mode != "desktop" && mode != "mobile") {
            throw ArgError("mode", "must be desktop or mobile")
        }
        val r = try {
            // Only "mobile" passes true; "desktop" passes false.
            ctx.web!!.setSiteMode(mode == "mobile")
        } catch (_: WebTabCrashed) {
            return failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            return failCode("handed_over")
        } catch (_: UnsupportedOperationException) {
            return failCode("site_mode_unavailable")
        } ?: return failCode("no_tab_open")
        // Cleared so a snapshot taken before the switch is not reused.
        ctx.session.lastSnapshot = null
        return ok {
            put("site", r.host)
            // Reported from the result's mobile flag, not echoed from the request.
            put("mode", if (r.mobile) "mobile" else "desktop")
            put("reloaded", r.reloaded)
        }
    }
}
