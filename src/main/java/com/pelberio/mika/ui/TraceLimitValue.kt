/*
 * Shows the current trace storage limit in MiB as a row value, formatted through a string
 * resource.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue

@Composable
private fun RowScope.TraceLimitValue(traceLimitMiB: MutableIntState) {
    // Reading intValue here makes the row recompose whenever the limit state changes.
    RowValue(stringResource(R.string.trace_storage_value, traceLimitMiB.intValue))
}
