/*
 * Pairs a run's trace archive with its rows, returning null only when neither the ref nor the
 * store yields an archive.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.trace.TraceArchive
import com.pelberio.mika.core.trace.TraceRow
import com.pelberio.mika.core.trace.TraceStore
import java.io.IOException
import kotlin.jvm.internal.Ref

internal fun loadRunTrace(
    archive: Ref.ObjectRef<TraceArchive?>,
    store: TraceStore,
    runId: String,
): Pair<TraceArchive, List<TraceRow>>? {
    // A non-null ref element skips the store lookup, and this function never writes the ref.
    val loaded = archive.element ?: store.archive(runId)
        ?: return null
    return loaded to try {
        loaded.rows()
    } catch (_: IOException) {
        emptyList()
    }
}
