package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.serialization.json.JsonObject

/** How one call went through the [ActionExecutor]; [before] holds the guard verdicts seen before it ran. */
sealed class ActionOutcome {
    abstract val before: List<GuardVerdict>

    /**
     * The call ran: [exec] as the caller gets it, [after] the verdicts on its result, [presented] the content
     * recorded, [frameId]/[frame] the screen handed to the caller, [seen] the screen after a routed write.
     */
    class Ran(
        val exec: ToolExecution,
        override val before: List<GuardVerdict>,
        val after: List<GuardVerdict>,
        val presented: JsonObject,
        val durationMs: Long,
        val frameId: Int?,
        val frame: ByteArray?,
        val seen: ScreenSnapshot?,
    ) : ActionOutcome()

    /** The call was not run: [code] says why, [content] is the result the model reads, [hit] the irreversible action. */
    class Refused(
        val code: String,
        val content: JsonObject,
        override val before: List<GuardVerdict>,
        val hit: Irreversible? = null,
    ) : ActionOutcome()

    /** The follow-up dropped the result: the action is cancelled without a record. */
    class Cancelled(override val before: List<GuardVerdict>) : ActionOutcome()
}

/** The result a caller of a sub-action reads: what ran, or the refusal; a cancelled action reads as not run. */
internal fun execution(outcome: ActionOutcome): ToolExecution = when (outcome) {
    is ActionOutcome.Ran -> outcome.exec
    is ActionOutcome.Refused -> ToolExecution(outcome.content)
    is ActionOutcome.Cancelled -> failCode("cancelled")
}
