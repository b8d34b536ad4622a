/*
 * Applies a new trace storage limit on the IO dispatcher, then copies the limit that
 * DetailedTraces reports into Compose state.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import com.pelberio.mika.record.DetailedTraces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshTraceLimit(
    traces: DetailedTraces,
    limit: Int?,
    traceLimitMiB: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        traces.setLimitMiB(limit)
    }

    // The limit is read back rather than copied from the argument, because the argument may be
    // null.
    traceLimitMiB.intValue = traces.limitMiB
}
