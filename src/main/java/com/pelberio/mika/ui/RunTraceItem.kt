/*
 * Fills a lazy list item with the trace section for the view model's run, passing it only the
 * runId.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 本次运行的轨迹区块。 */
private class RunTraceItem(private val viewModel: RunTimelineViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        RunTraceSection(viewModel.runId)
    }
}
