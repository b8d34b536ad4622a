/*
 * Wraps a trace store as a plain function that finishes a given trace.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.core.trace.TraceStore

private class TraceFinisher(private val store: TraceStore) : (RunTrace) -> Unit {
    override fun invoke(trace: RunTrace) {
        store.finish(trace)
    }
}
