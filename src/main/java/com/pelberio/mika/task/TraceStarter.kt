/*
 * Starts a detailed trace keyed by the run's id, with an optional ticket; the result may be null.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunHandle

// 起一条留底。
private class TraceStarter(
    private val traces: DetailedTraces,
    private val traceTicket: Long?,
    private val run: RunHandle,
) {
    suspend operator fun invoke(): RunTrace? = traces.start(traceTicket, run.runId)
}
