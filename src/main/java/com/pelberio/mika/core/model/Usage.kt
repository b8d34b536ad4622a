/*
 * Holds input and output token counts, with cached-input and reasoning counts defaulting to zero.
 */
package com.pelberio.mika.core.model

data class Usage(
    val inputTokens: Int,
    val outputTokens: Int,
    val cachedInputTokens: Int = 0,
    val reasoningTokens: Int = 0
)
