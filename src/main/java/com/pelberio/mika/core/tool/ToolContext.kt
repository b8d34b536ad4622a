package com.pelberio.mika.core.tool

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.run.RunSpec

/** What the run hands every tool: the run's set-up. */
class ToolConfig(
    val runSpec: RunSpec? = null,
)

/** The state tools share within one run. */
class ToolContext(val config: ToolConfig, val tools: ToolIndex) {
    /** A payment confirmation that was refused, kept for the handover that should follow. */
    var refusedPay: ConfirmationRequest? = null
}
