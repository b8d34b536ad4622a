/*
 * Draws the trailing switch for the keep-screen-on row, shows the given state and passes each
 * toggle to the callback unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class DuringWorkKeepScreenOnSwitch(
    private val keepScreenOn: Boolean,
    private val onKeepScreenOn: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The test tag gives UI tests a fixed handle on this switch.
        MikaSwitch(
            checked = this.keepScreenOn,
            onCheckedChange = this.onKeepScreenOn,
            modifier = Modifier.testTag("work-keep-screen-on"),
        )
    }
}
