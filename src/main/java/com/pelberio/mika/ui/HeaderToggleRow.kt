/*
 * Draws the expand/collapse row of a summary group from a Boolean state held outside this class.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** 展开/收起的分组内按钮。 */
private class HeaderToggleRow(private val moreState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // Reading moreState during composition relabels the row whenever it flips: true shows
        // collapse, false shows expand.
        val text = stringResource(if (moreState.value) R.string.collapse else R.string.expand)
        RowValue(text)
        RowChevron()
    }
}
