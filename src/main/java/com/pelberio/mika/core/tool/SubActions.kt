package com.pelberio.mika.core.tool

import com.pelberio.mika.core.model.Part

/** How a composite tool runs its steps: each back through the action executor, with its guards and approval. */
fun interface SubActions {
    suspend fun run(call: Part.ToolCall): ToolExecution
}

/** The executor's pass for the calls it runs: they went through its guards, gate and approval. */
class ActionPass
