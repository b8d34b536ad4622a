package com.pelberio.mika.core.record

/** Totals over a list of runs' metrics, for the run statistics page. */
data class RunStats(
    val runs: Int,
    val succeeded: Int,
    val durationMs: Long,
    val modelMs: Long,
    val steps: Int,
    val modelCalls: Int,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
) {
    /** Time spent outside model calls: tools, the phone and waiting. */
    val otherMs: Long get() = (durationMs - modelMs).coerceAtLeast(0)

    companion object {
        /** A run succeeded when it ended without a failure kind. */
        fun of(list: List<RunMetrics>): RunStats = RunStats(
            runs = list.size,
            succeeded = list.count { it.outcome != null && it.failKind == null },
            durationMs = list.sumOf { it.durationMs },
            modelMs = list.sumOf { it.modelMs },
            steps = list.sumOf { it.steps },
            modelCalls = list.sumOf { it.modelCalls },
            inputTokens = list.sumOf { it.inputTokens },
            cachedTokens = list.sumOf { it.cachedTokens },
            outputTokens = list.sumOf { it.outputTokens },
        )
    }
}
