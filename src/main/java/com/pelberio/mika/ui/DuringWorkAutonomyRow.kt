/*
 * Builds the autonomy list row, with its title and subtitle taken from AutonomyCopy and the
 * matching switch in its trailing slot.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ListRow

internal class DuringWorkAutonomyRow(
    private val onAutonomous: (Boolean) -> Unit,
    private val autonomous: Boolean,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val autonomous = this.autonomous
        val onAutonomous = this.onAutonomous
        val label = AutonomyCopy.TITLE
        val detail = AutonomyCopy.SUBTITLE
        // A tap anywhere on the row sends the opposite of the current value, so the row and its
        // switch both flip the same setting.
        ListRow(
            icon = null,
            title = label,
            subtitle = detail,
            true,
            onClick = { onAutonomous(!autonomous) },
            trailing = { DuringWorkAutonomousSwitch(autonomous, onAutonomous)(this) },
        )
    }
}
