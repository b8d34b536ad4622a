/*
 * Shows steps used against a given step limit in a summary row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue

/** 本次运行走过的决策步数。 */
private class HeaderStepLimitRow(private val header: TimelineHeader, private val limit: Int) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // With stepsUsed 7 and limit 20, the values fill the format's two arguments in that order.
        RowValue(stringResource(R.string.timeline_step_limit_value, header.stepsUsed, limit))
    }
}
