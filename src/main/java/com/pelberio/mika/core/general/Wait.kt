package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.run.waitOrSteer
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import kotlinx.coroutines.delay
import kotlinx.serialization.json.put

/** `wait` - pauses the run for a number of seconds; a new message from the user ends the pause early. */
object Wait : AgentTool {
    override val verb = Verb.Wait
    override val label = "等一会儿"
    override val risk = Risk.Read
    override val yieldsToSteer = true
    override val def = ToolDef(
        name = "wait", description = Prompts.tool("wait", "max" to MAX_SECONDS),
        properties = mapOf("seconds" to int("How long to wait, 1-$MAX_SECONDS seconds.", 1, MAX_SECONDS)),
        required = listOf("seconds"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val seconds = a.int("seconds", 1, MAX_SECONDS)!!
        val waited = waitOrSteer { delay(seconds * 1000L) } != null
        return ok {
            put("seconds", seconds)
            if (!waited) put("interrupted", "new_message")
        }
    }

    private const val MAX_SECONDS = 60
}
