/*
 * Draws up to two drill-in rows in a column: a memory-and-data row, present only when onOpenMemory
 * is non-null, then an app-access row that is always drawn. Each row ends with a chevron and runs
 * its own callback on tap.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

class SettingsMemoryRows(private val onOpenMemory: (() -> Unit)?, private val onOpenAppAccess: () -> Unit) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        p0: ColumnScope,
        p1: Composer,
        p2: Int,
    ){
        // Because onOpenMemory is a private val, this null check smart-casts it to a non-null
        // callback for onClick.
        if (onOpenMemory != null) {
                            ListRow(
                                icon = MikaIcons.heart,
                                title = androidx.compose.ui.res.stringResource(
                                    com.pelberio.mika.R.string.settings_memory_data
                                ),
                                subtitle = androidx.compose.ui.res.stringResource(
                                    com.pelberio.mika.R.string.settings_memory_sub
                                ),
                                hairline = true, onClick = onOpenMemory,
                                trailing = { RowChevron() })
                        }
                        // hairline is true here only when the memory row is absent. With
                        // onOpenMemory null, this row is drawn alone with hairline true. With a
                        // callback, the memory row above takes hairline true and this row gets
                        // false.
                        ListRow(
                            icon = MikaIcons.shield,
                            title = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.appaccess_title
                            ),
                            subtitle = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.appaccess_row_sub
                            ),
                            hairline = onOpenMemory == null,
                            onClick = onOpenAppAccess,
                            trailing = { RowChevron() })
    }
}
