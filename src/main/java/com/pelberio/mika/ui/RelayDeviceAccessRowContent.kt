/*
 * Supplies the trailing switch for the device-access row, showing config.deviceAccess.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.ui.components.MikaSwitch

internal class RelayDeviceAccessRowContent(
    private val config: RelayConfig,
    private val onDeviceAccess: (Boolean) -> Unit,
    private val busy: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listRow: RowScope) {
        // The switch does not flip itself: onDeviceAccess gets the requested value, and the
        // display changes only once a new config arrives. The test tag lets UI tests find it.
        MikaSwitch(checked = config.deviceAccess, onCheckedChange = onDeviceAccess, modifier = Modifier.testTag("relay-device-access"), enabled = !busy)
    }
}
