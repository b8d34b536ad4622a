package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ModelError

/**
 * When a failed model call is tried again: rate limits, server errors and broken connections are
 * retried with a growing back-off, up to [maxAttempts] retries and [maxTaskWaitMs] of back-off in
 * one task; other errors go to the caller at once.
 */
class RetryPolicy(
    private val maxAttempts: Int = 3,
    private val baseMs: Long = 2_000,
    private val maxTaskWaitMs: Long = 120_000,
) {
    /** The wait before retry number [attempt] + 1, or null to give up. */
    fun delayFor(e: ModelError, attempt: Int, spentMs: Long): Long? {
        if (attempt >= maxAttempts) return null
        val backoff = baseMs shl attempt
        val wait = when (e) {
            is ModelError.RateLimited -> e.retryAfterMs ?: backoff
            is ModelError.Server -> if (e.status >= 500 || e.status == 429) backoff else return null
            is ModelError.Network, is ModelError.StreamCut, is ModelError.BadResponse -> backoff
            else -> return null
        }
        return wait.takeIf { spentMs + it <= maxTaskWaitMs }
    }

    companion object {
        /** No retry at all. */
        val NONE = RetryPolicy(maxAttempts = 0)

        /** A short name of the error for the run record. */
        fun label(e: ModelError): String = when (e) {
            is ModelError.RateLimited -> "rate_limited"
            is ModelError.Server -> "http_${e.status}"
            is ModelError.Network -> "network"
            is ModelError.StreamCut -> "stream_cut"
            is ModelError.BadResponse -> "bad_response"
            else -> e::class.simpleName.orEmpty()
        }
    }
}
