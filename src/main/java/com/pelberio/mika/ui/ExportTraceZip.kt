/*
 * Exports a trace archive to a content URI through saveTrace with its flag set to true, then
 * stores saveTrace's Int result in Compose state.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import com.pelberio.mika.core.trace.TraceArchive

private suspend fun exportTraceZip(
    archive: TraceArchive,
    context: Context,
    uri: Uri,
    state: MutableIntState,
) {
    val saved = saveTrace(archive, true) {
        // The stream is opened inside a lambda, so saveTrace decides when to open it.
        context.contentResolver.openOutputStream(uri)
    }
    state.intValue = saved
}
