package com.pelberio.mika.core.action

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * What the caller of an action does with its result: hears of a refusal, may drop the result ([resolve]
 * null cancels the action), and presents it with the guard verdicts seen around it.
 */
interface FollowUp {
    fun refused(content: JsonObject) {}

    fun resolve(exec: ToolExecution): ToolExecution? = exec

    /** [exec] as the caller gets it, and the content that is recorded: with the [verdicts] under "guard". */
    fun present(exec: ToolExecution, verdicts: List<GuardVerdict>): Pair<ToolExecution, JsonObject> {
        if (verdicts.isEmpty()) return exec to exec.content
        val content = JsonObject(exec.content + ("guard" to JsonArray(verdicts.map { it.toJson() })))
        return exec.with(content = content) to content
    }

    companion object {
        val NONE: FollowUp = object : FollowUp {}
    }
}
