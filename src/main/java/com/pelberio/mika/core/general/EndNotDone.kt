/*
 * Lets the agent end a task as not accomplished. The method execute checks the message, subtype
 * and recoverable arguments against the schema in def. It builds a small JSON result for the model
 * and returns an Outcome.Failure that carries the message, subtype and retry flag. The object
 * keeps no state between calls.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.FAILURE_SUBTYPES
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 结束并认定没做成：把阻碍、失败类型和能否重试作为 `Outcome.Failure` 报给用户。
 */
object EndNotDone : AgentTool {
    override val verb = Verb.EndNotDone
    override val label = "说明没办成的原因"
    override val risk = Risk.Read   // 纯给用户看

    /**
     * The schema requires only message. Subtype and recoverable may be left out and get their
     * defaults in execute.
     */
    override val def = ToolDef(
        name = "end_not_done", description = Prompts.tool("end_not_done"),
        properties = mapOf(
            "message" to str("The concrete blocker, what was and was not completed, and the screen's current state."),
            "subtype" to str("Failure kind (default interaction_failed).", FAILURE_SUBTYPES),
            "recoverable" to bool("Whether a retry could still succeed (default false)."),
        ),
        required = listOf("message"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val message = a.str("message", max = 8000)!!
        // An absent subtype becomes interaction_failed. A supplied subtype outside
        // FAILURE_SUBTYPES raises ArgError before any result is built.
        val subtype = a.str("subtype") ?: "interaction_failed"
        if (subtype !in FAILURE_SUBTYPES)
            throw ArgError("subtype", "must be one of ${FAILURE_SUBTYPES.joinToString("|")}")
        val recoverable = a.bool("recoverable", false)
        // This JSON goes back to the model. It marks the report as delivered and sets
        // counts_as_failure to false, while the failure details travel separately in the outcome.
        val result = buildJsonObject {
            put("ok", false)
            put("reported", true)
            put("subtype", subtype)
            put("recoverable", recoverable)
            put("counts_as_failure", false)
        }
        // The free-text message is passed only in the outcome, not in the JSON content.
        return ToolExecution(
            content = result,
            outcome = Outcome.Failure(message, subtype, recoverable),
        )
    }
}
