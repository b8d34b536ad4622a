/*
 * Shows how many memory entries the header lists, as a pluralized row value.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowValue

/** 本次运行读取的记忆条数。 */
private class HeaderItemsRow(private val header: TimelineHeader) {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // Counts the usedMemory entries, so three entries pick the plural form for 3.
        RowValue(trPlural(R.plurals.items, header.usedMemory.size))
    }
}
