/*
 * Shows the header's model call count as a pluralized value in a summary row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowValue

/** 本次运行累计调用模型的次数。 */
private class HeaderModelCallsRow(private val header: TimelineHeader) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // The raw count selects the times plural, so 5 calls use the form for 5.
        RowValue(trPlural(R.plurals.times, header.modelCalls))
    }
}
