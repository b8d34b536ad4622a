/*
 * Draws the recovery group card as a composable lambda object holding one row, with a trailing
 * chevron, that calls onOpenRecovery when clicked.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/** Recovery group content with a single entry row. */
internal class AdvancedRecoveryContent(
    private val onOpenRecovery: () -> Unit
) : @Composable ColumnScope.() -> Unit {
    /**
     * The groupCard receiver is not read; the row is emitted directly into the caller's column.
     */
    @Composable
    override fun invoke(groupCard: ColumnScope) {
        // first is fixed to true because this row is the group's only entry.
        ListRow(
            icon = MikaIcons.wrench,
            title = stringResource(R.string.settings_recovery),
            first = true,
            onClick = onOpenRecovery,
            trailing = { RowChevron() },
        )
    }
}
