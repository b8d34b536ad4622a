/*
 * Fetches one page of a trace entry's body, using the state's value as the page index and
 * returning null when anything throws.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import com.pelberio.mika.core.trace.TraceArchive
import com.pelberio.mika.core.trace.TraceRow

internal fun traceEntryBodyPage(
    archive: TraceArchive,
    row: TraceRow,
    state: MutableIntState,
): TraceArchive.Page? {
    // For example, page index 2 asks bodyPage for offset 6000.
    return runCatching {
        // Pages start 3000 apart in the body.
        archive.bodyPage(row.id, state.intValue * 3000)
    }.getOrNull()
}
