/*
 * Builds a toggle callback that hands each new enabled value, together with the traces and the
 * state, to onTrace.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.record.DetailedTraces

private fun traceToggleListener(
    traces: DetailedTraces,
    traceEnabled: MutableState<Boolean>,
): (Boolean) -> Unit = { enabled ->
    onTrace(traces, traceEnabled, enabled)
}
