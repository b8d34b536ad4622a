package com.pelberio.mika.core.action

import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.serialization.json.JsonObject

/** Whether a call needs the user's confirmation before it runs. */
class ConfirmDecision {
    companion object {
        /** Whether [name] may do what cannot be undone: it declares so, or it reaches outside the device. */
        @Suppress("UNUSED_PARAMETER")
        fun mayBeIrreversible(tools: ToolDispatcher, name: String, args: JsonObject): Boolean =
            tools.approvalRisk(name)?.level == ActionRisk.Irreversible || tools.declaredRisk(name) == Risk.External
    }
}
