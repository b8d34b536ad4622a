/*
 * Shows two small buttons for one pending recommendation, and both pass the row id to the view
 * model to approve or reject it.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Approve/reject controls for one pending recommendation. */
@Composable
internal fun memory_rowActionsMA(vm: MemoryViewModel, row: Row) {
    com.pelberio.mika.ui.components.MikaButton(stringResource(com.pelberio.mika.R.string.ok_yes), { vm.approve(row.id) }, size = com.pelberio.mika.ui.components.ButtonSize.Small)
    // The Tonal kind sets the decline button apart from the approve button, which uses the default
    // kind.
    com.pelberio.mika.ui.components.MikaButton(stringResource(com.pelberio.mika.R.string.no_thanks), { vm.reject(row.id) }, kind = com.pelberio.mika.ui.components.ButtonKind.Tonal, size = com.pelberio.mika.ui.components.ButtonSize.Small)
}
