package com.pelberio.mika.core.guard

import com.pelberio.mika.core.model.Part
import kotlinx.serialization.json.JsonObject

/** The guard of calls that act off the screen (a sandbox): its budget and its loop stop. */
interface OffScreenGuard {
    /** The stop this guard raised; null while the run may go on. */
    val stop: GuardVerdict?

    /** The refusal that stands in for [tool] once its budget is spent; null while it may run. */
    fun exhausted(tool: String): JsonObject?

    /** [call] as it may run now, its time lowered to the budget left. */
    fun capTimeout(call: Part.ToolCall, args: JsonObject): Part.ToolCall

    /** What the guard finds in [tool]'s result [content]. */
    fun result(tool: String, args: JsonObject, content: JsonObject): List<GuardVerdict>
}
