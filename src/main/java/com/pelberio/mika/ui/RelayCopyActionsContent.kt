/*
 * Draws the two small copy buttons for a paired relay; the mcp flag switches only their labels,
 * not the callbacks they fire.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

internal class RelayCopyActionsContent(
    private val mcp: Boolean,
    private val onCopyAddress: () -> Unit,
    private val busy: Boolean,
    private val onCopyConfig: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label reads address in mcp mode and gateway otherwise; either way the button calls
        // onCopyAddress and is disabled while busy.
        MikaButton(
            text = stringResource(if (mcp) R.string.relay_copy_address else R.string.relay_copy_gateway),
            onClick = onCopyAddress,
            size = ButtonSize.Small,
            enabled = !busy,
        )
        // A tonal button labelled config or command, both routed to onCopyConfig.
        MikaButton(
            text = stringResource(if (mcp) R.string.mcp_copy_config else R.string.mcp_copy_command),
            onClick = onCopyConfig,
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
            enabled = !busy,
        )
    }
}
