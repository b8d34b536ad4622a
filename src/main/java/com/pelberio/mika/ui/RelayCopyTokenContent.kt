/*
 * Draws a single small tonal button that copies the token and is disabled while busy.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

internal class RelayCopyTokenContent(
    private val onCopyToken: () -> Unit,
    private val busy: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click goes straight to onCopyToken with no confirmation; RelayControlsContent shows
        // this button only outside mcp mode.
        MikaButton(
            text = stringResource(R.string.mcp_copy_token),
            onClick = onCopyToken,
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
            enabled = !busy,
        )
    }
}
