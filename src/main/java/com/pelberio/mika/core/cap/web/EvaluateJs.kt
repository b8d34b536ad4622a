/*
 * Runs a script supplied by the caller inside the current web page and returns its result, as a
 * read-only web tool. execute reads the script (at most 4000 characters) and asks
 * PageScriptProtocol.codeProblem to check it, stopping with an ArgError if a problem is reported.
 * It then bounds the timeout and hands the script to readScript with an empty argument object.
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
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject

/**
 * 在网页里跑一段脚本，把它的结果读回来。
 */
object EvaluateJs : WebTool {
    override val verb = Verb.EvaluateJs
    override val label = "读取网页数据"
    override val risk = Risk.Read

    /**
     * The description template receives default_seconds 10, which matches the 10_000 ms fallback
     * in execute, so change the two together.
     */
    override val def = ToolDef(
        name = "web_evaluate_js",
        description = Prompts.tool("web_evaluate_js", "result_max" to 20000, "default_seconds" to 10),
        properties = mapOf(
            "script" to str("JavaScript, 1-4000 characters: one expression (e.g. `document.title`), or the body of an async function that returns the result."),
            "timeoutMs" to timeoutProp()
        ),
        required = listOf("script")
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val script = args.str("script", max = 4000)!!
        // A non-null problem text fails the "script" argument, so the page never runs that code.
        PageScriptProtocol.codeProblem(script)?.let { throw ArgError("script", it) }
        // An absent timeout yields null, which becomes 10_000 below.
        val timeoutMs = args.int("timeoutMs", min = 1_000, max = 30_000)
        return readScript(
            ctx = ctx,
            code = script,
            args = JsonObject(emptyMap()),
            timeoutMs = timeoutMs ?: 10_000,
            what = "网页数据脚本的结果"
        )
    }
}
