/*
 * Renders a tappable row that flips a caller-owned Boolean state, switching its title between the
 * show and hide strings.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** Expandable "advanced options" row: toggles the [advanced] flag, and shows a Gear icon. */
@Composable
internal fun ColumnScope.AdvancedRowContent(
    advanced: MutableState<Boolean>,
) {
    // The title reads advanced.value during composition, so a tap that writes the state recomposes
    // the row with the other label, while the subtitle stays fixed.
    ListRow(
        icon = MikaIcons.gear,
        title = stringResource(
            if (isAdvancedShown(advanced))
                R.string.mcp_advanced_hide
            else
                R.string.mcp_advanced
        ),
        subtitle = stringResource(R.string.mcp_advanced_sub),
        faint = true,
        onClick = { setAdvancedShown(advanced, !isAdvancedShown(advanced)) }
    )
}

/**
 * Reads and writes share these helpers, so a tap inverts the same value the title was built from;
 * for example, false shows mcp_advanced and a tap stores true.
 */
private fun isAdvancedShown(advanced: MutableState<Boolean>): Boolean =
    advanced.value

private fun setAdvancedShown(advanced: MutableState<Boolean>, shown: Boolean) {
    advanced.value = shown
}
