package com.pelberio.mika.core.model

/**
 * One HTTP reply: status, `Retry-After` and the whole body ("" when a stream was consumed event
 * by event). [onPacket] reports further packets of a traced call.
 */
data class RawResponse(
    val status: Int,
    val retryAfter: String?,
    val body: String,
    val onPacket: ((String) -> Unit)? = null,
) {
    /** Hand [events] of a body that arrived whole to [accept], reporting each to the trace. */
    fun replay(events: List<String>, accept: (String) -> Unit) {
        for (e in events) {
            onPacket?.invoke(e)
            accept(e)
        }
    }
}

/** Token counts a provider reported in a response packet (null = not reported). */
class ReportedTokens(billedInput: Int?, val output: Int?, cacheRead: Int?) {
    val input: Int? = billedInput
    val cached: Int? = cacheRead
}
