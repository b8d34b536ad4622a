package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import kotlinx.serialization.json.put

/** `ask_user` - asks the user a question; the run waits for the answer, which comes as their next message. */
object AskUser : AgentTool {
    override val verb = Verb.AskUser
    override val label = "问你"
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "ask_user", description = Prompts.tool("ask_user"),
        properties = mapOf(
            "question" to str("The question, in the user's language."),
            "options" to strArray("Optional short answers the user can pick from.", MAX_OPTIONS),
        ),
        required = listOf("question"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = ToolExecution(
        content = okObj { put("asked", true) },
        outcome = Outcome.Ask(a.str("question", max = 1000)!!, a.strList("options", 1, MAX_OPTIONS, 100)),
    )

    private const val MAX_OPTIONS = 6
}
