package com.pelberio.mika.core.tool

import com.pelberio.mika.core.gate.ConfirmationRequest

/** What a tool call means for the run beyond its result. */
sealed interface Outcome {
    /** The task is reported as not done. */
    data class Failure(val message: String, val subtype: String, val recoverable: Boolean) : Outcome

    /** The user must take over the screen. */
    data class Takeover(
        val reason: String,
        val message: String,
        val item: String?,
        val amount: String?,
        val address: String?,
    ) : Outcome

    /** The user must answer [prompt], picking from [options] where given, before the run goes on. */
    data class Ask(val prompt: String, val options: List<String>?) : Outcome

    /** The user must confirm [request] before the run goes on. */
    data class Confirm(val request: ConfirmationRequest, val surface: String?) : Outcome
}
