/*
 * Builds the run summary header item: it passes the ready state's header to HeaderGroup and turns
 * the export callback into a save-file request named after the run.
 */
package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R

/** 运行顶部：分行摘要卡 + 「导出 JSONL」。 */
private class HeaderItem(
    private val ui: TimelineUi,
    private val saveLog: ManagedActivityResultLauncher<String, Uri?>,
    private val viewModel: RunTimelineViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Throws ClassCastException unless ui is TimelineUi.Ready, so this item fits only the
        // ready state.
        val header = (ui as TimelineUi.Ready).header
        HeaderGroup(header = header, onExport = { exportLog(saveLog, viewModel, context) })
    }

    private fun exportLog(
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        model: RunTimelineViewModel,
        context: Context,
    ) {
        try {
            // A runId of 42 suggests the name mika-usage-42.jsonl.
            launcher.launch("mika-usage-${model.runId}.jsonl")
        } catch (_: ActivityNotFoundException) {
            // When no activity can handle the save request, a short failure toast is shown instead
            // of crashing.
            Toast.makeText(context, R.string.timeline_export_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
