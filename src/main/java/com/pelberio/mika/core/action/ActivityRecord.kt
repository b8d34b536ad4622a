package com.pelberio.mika.core.action

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The user-facing line of what an action did, for tools that are logged. */
object ActivityRecord {
    fun of(
        tools: ToolDispatcher,
        name: String,
        args: JsonObject,
        exec: ToolExecution,
        step: Int,
        source: String,
        id: String,
        now: Long,
        outward: Boolean,
    ): RunEvent.Activity? {
        val tool = tools.tool(name)?.takeIf { it.logged } ?: return null
        val effect = ((exec.content["effect"] as? JsonObject)?.get("kind") as? JsonPrimitive)?.content
        return RunEvent.Activity(
            atMs = now,
            step = step,
            kind = if (outward) "outward" else source,
            label = tool.label ?: name,
            title = tool.logTyped(args, exec),
            target = tool.logTarget(args, exec, tools.context),
            effect = effect,
            failed = exec.content["ok"] == JsonPrimitive(false),
            id = name,
        ).takeIf { id.isNotEmpty() }
    }
}
