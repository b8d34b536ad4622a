/*
 * Draws the developer-options entry as one settings row with the code icon, the settings_developer
 * title, hairline set and a trailing chevron. Tapping the row runs the stored onOpenDeveloper
 * callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

class AdvancedSettingsDeveloperRow(private val onOpenDeveloper: () -> Unit) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        p0: ColumnScope,
        p1: Composer,
        p2: Int,
    ){
        ListRow(
            icon = MikaIcons.code,
            title = androidx.compose.ui.res.stringResource(
                com.pelberio.mika.R.string.settings_developer
            ),
            hairline = true,
            onClick = onOpenDeveloper,
            trailing = {
                 // drill-in row
                RowChevron()
            })
    }
}
