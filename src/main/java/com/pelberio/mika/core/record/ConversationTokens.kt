package com.pelberio.mika.core.record

/** Tokens a conversation's ended runs used; [partial] when some run has no metrics (yet). */
data class ConversationTokens(val tokens: Long, val partial: Boolean) {
    companion object {
        /** One turn's tokens (input plus output), or null when unknown or none were reported. */
        fun turn(metrics: RunMetrics?): Long? = metrics?.let { it.inputTokens + it.outputTokens }?.takeIf { it > 0 }

        /** The total over [endedRuns]; null when none of them has token data. */
        fun of(endedRuns: List<String>, metrics: Map<String, RunMetrics>): ConversationTokens? {
            val known = endedRuns.mapNotNull { metrics[it] }
            val tokens = known.sumOf { turn(it) ?: 0 }
            if (tokens == 0L) return null
            return ConversationTokens(tokens, known.size < endedRuns.size)
        }
    }
}
