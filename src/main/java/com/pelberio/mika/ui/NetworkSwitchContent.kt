/*
 * Shows the network switch bound to ui.networkEnabled; the switch holds no state, so it moves only
 * after the caller updates ui.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

@Composable
internal fun RowScope.NetworkSwitchContent(
    ui: ComputerAccessUi,
    onNetworkEnabled: (Boolean) -> Unit,
) {
    // Tagged mcp-enabled so tests can locate it.
    MikaSwitch(
        checked = ui.networkEnabled,
        onCheckedChange = onNetworkEnabled,
        modifier = Modifier.testTag("mcp-enabled")
    )
}
