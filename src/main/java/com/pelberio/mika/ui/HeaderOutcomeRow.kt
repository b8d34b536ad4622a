/*
 * Shows the run outcome in a summary row, tinted by whether it reads as success.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** 运行结果字段；成功用 Ok 色调，其余为 Plain。 */
private class HeaderOutcomeRow(private val header: TimelineHeader) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        RowValue(
            text = header.outcome,
            tone = if (header.outcome == stringResource(R.string.outcome_succeeded)) ValueTone.Ok else ValueTone.Plain,
        )
    }
}
