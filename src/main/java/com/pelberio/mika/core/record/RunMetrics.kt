package com.pelberio.mika.core.record

import kotlinx.serialization.Serializable

/** One run's line in run-metrics.jsonl: how long it took, how many steps and tokens, how it ended. */
@Serializable
data class RunMetrics(
    val runId: String,
    val startedAtMs: Long,
    val durationMs: Long = 0,
    val steps: Int = 0,
    val modelCalls: Int = 0,
    val modelMs: Long = 0,
    val inputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val outputTokens: Long = 0,
    val outcome: String? = null,
    val failKind: String? = null,
    val judged: String? = null,
) {
    /** This run's metrics after [e]. */
    fun with(e: RunEvent): RunMetrics = when (e) {
        is RunEvent.ModelReply -> copy(
            steps = maxOf(steps, e.step),
            modelCalls = modelCalls + 1,
            modelMs = modelMs + (e.latencyMs ?: 0),
            inputTokens = inputTokens + (e.inputTokens ?: 0),
            cachedTokens = cachedTokens + (e.cachedTokens ?: 0),
            outputTokens = outputTokens + (e.outputTokens ?: 0),
        )
        is RunEvent.TaskEnded -> copy(outcome = e.outcome, failKind = e.kind, durationMs = e.atMs - startedAtMs)
        else -> this
    }
}
