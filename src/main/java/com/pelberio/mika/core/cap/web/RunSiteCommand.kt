/*
 * Runs a named command for the site of the current page through readScript. The URL comes from the
 * live tab, or from the last snapshot when no tab reports one. Its host selects the site's command
 * list, and the exact name picks one command. The declared argument check must pass before the
 * command body is evaluated with the caller's args and timeout.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.knowledge.SiteCommandFile
import com.pelberio.mika.core.net.UrlHost
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.lastSnapshot

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs one of the current site's commands by name: the declared arguments are checked by
 * [SiteCommandFile.checkArgs] before the command's body is evaluated in the page.
 */
internal object RunSiteCommand : WebTool {
    override val verb = Verb.SiteCommand
    override val label = "运行站点命令"
    override val risk = Risk.Read
    override val def =
        ToolDef(
            name = "web_run_site_command",
            description = Prompts.tool("web_run_site_command", "result_max" to 20000),
            properties =
                mapOf(
                    "name" to str("Command name, as listed for the current site."),
                    "args" to
                        buildJsonObject {
                            put("type", "object")
                            put(
                                "description",
                                "Arguments the command declares, name to value (omit when it takes none).",
                            )
                        },
                    "timeoutMs" to timeoutProp(),
                ),
            required = listOf("name"),
        )

    /**
     * Offered only when a web handle exists and the configured skills report site commands;
     * execute relies on the first condition for its non-null assertions.
     */
    override fun available(ctx: ToolContext): Boolean =
        ctx.web != null && ctx.config.skills?.hasSiteCommands() == true

    override suspend fun execute(
        a: Args,
        ctx: ToolContext,
    ): ToolExecution {
        // Trimmed so that surrounding spaces don't prevent the exact-name match below.
        val name = a.str("name", max = 40)!!.trim()
        val args =
            when (val j = a.o["args"]) {
                // A missing or explicit null args value is treated as an empty object, so commands
                // without arguments still pass through checkArgs.
                null, is JsonNull -> JsonObject(emptyMap())
                is JsonObject -> j
                else -> throw ArgError("args", "must be an object")
            }
        val timeoutMs = a.int("timeoutMs", 1000, 30_000) ?: 10000
        // Without any URL there is no site to look up, so no command can be chosen.
        val url = currentUrl(ctx) ?: return failCode("no_tab_open")
        val site =
            UrlHost.of(url) ?: return fail(
                "unknown_command",
                "The current page ($url) is not on a site with commands.",
            )
        // Missing skills configuration yields an empty list, which leads to the no-commands
        // message rather than an exception.
        val commands = ctx.config.skills?.siteCommands(site).orEmpty()
        val command =
            commands.firstOrNull { it.decl.name == name }
                ?: return fail(
                    "unknown_command",
                    if (commands.isEmpty()) {
                        "$site has no site commands; read the page with web_read_page or web_evaluate_js."
                    } else {
                        "$site has no command '$name'. Its commands: ${commands.joinToString { it.decl.name }}."
                    },
                )
        // A non-null message from checkArgs means the arguments don't fit the declaration, and it
        // is thrown as an argument error on args instead of being returned as a tool failure.
        SiteCommandFile.checkArgs(command.decl, args)?.let { throw ArgError("args", it) }
        return readScript(
            ctx,
            command.body,
            args,
            timeoutMs,
            "站点命令 ${command.site}/${command.decl.name} 的结果",
        )
    }

    /** The current tab's URL when a tab is open, else the URL of the last snapshot's page. */
    private suspend fun currentUrl(ctx: ToolContext): String? {
        val tabs =
            try {
                // Any failure while listing tabs degrades to an empty list so the snapshot URL can
                // still be used, and cancellation is rethrown first so it isn't swallowed.
                ctx.web!!.tabs()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        // Only the tab marked current counts, and a blank URL is treated as absent so that the
        // last snapshot's URL is used instead.
        val live = tabs
            .firstOrNull { it.current }
            ?.url
            ?.takeIf { it.isNotBlank() }
        return live ?: ctx.lastSnapshot?.web?.url
    }
}
