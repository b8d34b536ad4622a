/*
 * Lists each pending recommendation from the current MemoryUi as a row with its approve and reject
 * actions below it, and those actions call back into the view model.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

/** Pending recommendations. */
@Composable
internal fun MemoryPendingListMA(uiState: State<MemoryUi>, vm: MemoryViewModel) {
    val ui = uiState.value
    ui.pending.forEachIndexed { idx, row ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only index 0 is flagged as first, so an empty pending list draws nothing at all.
            MemoryRow(row, first = idx == 0)
            com.pelberio.mika.ui.components.RowActions {
                memory_rowActionsMA(vm, row)
            }
        }
    }
}
