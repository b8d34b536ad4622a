/*
 * Draws the trailing switch for the mute-target row, shows the given state and passes each toggle
 * to the callback unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class DuringWorkMuteTargetSwitch(
    private val muteTarget: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The test tag gives UI tests a fixed handle on this switch.
        MikaSwitch(
            checked = this.muteTarget,
            onCheckedChange = this.onMuteTarget,
            modifier = Modifier.testTag("work-mute-target"),
        )
    }
}
