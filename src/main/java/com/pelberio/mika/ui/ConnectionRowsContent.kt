/*
 * Draws two toggle rows, USB and network, from a ComputerAccessUi snapshot. Tapping a row or its
 * switch reports the requested new state through the matching callback, and the caller must update
 * ui for the change to show.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.ConnectionRowsContent(
    ui: ComputerAccessUi,
    onUsbEnabled: (Boolean) -> Unit,
    onNetworkEnabled: (Boolean) -> Unit,
) {
    // The subtitle follows usbEnabled, and a tap sends the inverse; for example, true sends false.
    ListRow(
        icon = MikaIcons.link,
        title = stringResource(R.string.mcp_usb_title),
        subtitle = stringResource(if (ui.usbEnabled) R.string.mcp_usb_on else R.string.mcp_usb_off_sub),
        faint = true,
        onClick = { onUsbEnabled(!ui.usbEnabled) },
        trailing = { UsbSwitchContent(ui, onUsbEnabled) }
    )
    // The network row keeps one fixed subtitle and is not faint, unlike the USB row.
    ListRow(
        icon = MikaIcons.desktop,
        title = stringResource(R.string.mcp_network_title),
        subtitle = stringResource(R.string.mcp_network_scope),
        onClick = { onNetworkEnabled(!ui.networkEnabled) },
        trailing = { NetworkSwitchContent(ui, onNetworkEnabled) }
    )
}
