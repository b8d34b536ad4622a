package com.pelberio.mika.core.record

import kotlinx.serialization.Serializable

/** A run's run.json: what it was for and, as events come in, its model and how it ended. */
@Serializable
data class RunSummary(
    val id: String,
    val goal: String,
    val startedAtMs: Long,
    val model: String? = null,
    val outcome: String? = null,
    val endedAtMs: Long? = null,
) {
    /** This summary after [e]: a model reply names the model, the end event the outcome. */
    fun with(e: RunEvent): RunSummary = when (e) {
        is RunEvent.ModelReply -> if (e.model != null) copy(model = e.model) else this
        is RunEvent.TaskEnded -> copy(outcome = e.outcome, endedAtMs = e.atMs)
        else -> this
    }
}
