/*
 * Exposes a read-only tool that searches the current screen's UI elements by text, resource ID or
 * role. Execution first refreshes the session's observation without a screenshot, then passes the
 * snapshot that observation leaves in the session to PhoneAutomationEngine.find. The matches are
 * merged with an ok flag into the observation result.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PhoneQuery : PhoneTool {
    override val verb = Verb.Query
    override val risk = Risk.Read
    override val label = "查找界面控件"
    override val def = ToolDef(
        "phone_query",
        Prompts.tool("phone_query"),
        mapOf(
            "text" to str("Case-insensitive text or accessibility description to find."),
            "resourceId" to str("Full or partial Android resource ID to find."),
            "role" to str("Full or partial accessibility class or role to find."),
            "limit" to int("Maximum results, default 30.", 1, 100),
        ),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // First and third flags are passed explicitly; the second keeps its default.
        val observation = ctx.session.observe(false, screenshot = false)
        // Depends on observe having just filled lastSnapshot; if it is still null, the !! throws
        // instead of returning a tool error.
        val snapshot = ctx.session.lastSnapshot!!
        val matches = PhoneAutomationEngine.find(
            snapshot,
            PhoneAutomationEngine.Query(
                text = args.str("text", max = 200),
                resourceId = args.str("resourceId", max = 200),
                role = args.str("role", max = 100),
            ),
            limit = args.int("limit", 1, 100) ?: 30,
        )
        // Map plus lets keys in matches override "ok" if the engine returns the same key.
        return observation.with(JsonObject(mapOf("ok" to JsonPrimitive(true)) + matches))
    }
}
