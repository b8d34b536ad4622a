/*
 * Holds one recorded model-call span as flat values, with null token counts when none were
 * reported.
 */
package com.pelberio.mika.core.trace

/**
 * Persisted projection of one local LLM-call span.
 */
data class TraceRow(
    val id: String,
    val name: String,
    val step: Long?,
    val attempt: Long?,
    val status: String,
    val input: Long?,
    val cached: Long?,
    val output: Long?,
    val durationMs: Long,
    val difference: String?,
    val contextChange: String?,
    val captured: Boolean,
    val toolCallId: String?,
) {
    /**
     * Example: input 1200 and cached 200 give 1000; null if either count is missing.
     */
    val uncached: Long?
        get() = if (input != null && cached != null) input - cached else null
}
