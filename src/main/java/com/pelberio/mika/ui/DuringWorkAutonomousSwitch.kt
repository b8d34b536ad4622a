/*
 * Draws the trailing switch for the autonomy row, shows the given state and passes each toggle
 * straight to the callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class DuringWorkAutonomousSwitch(
    private val autonomous: Boolean,
    private val onAutonomous: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The test tag gives UI tests a fixed handle on this switch.
        MikaSwitch(
            checked = this.autonomous,
            onCheckedChange = this.onAutonomous,
            modifier = Modifier.testTag("work-autonomous"),
        )
    }
}
