/*
 * Shows the USB switch bound to ui.usbEnabled, sending each toggle to onUsbEnabled without storing
 * it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

@Composable
internal fun RowScope.UsbSwitchContent(
    ui: ComputerAccessUi,
    onUsbEnabled: (Boolean) -> Unit,
) {
    // Tagged mcp-usb, distinct from the network switch tag.
    MikaSwitch(
        checked = ui.usbEnabled,
        onCheckedChange = onUsbEnabled,
        modifier = Modifier.testTag("mcp-usb")
    )
}
