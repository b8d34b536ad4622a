/*
 * Offers copy and regenerate buttons for the access token held in ui.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

@Composable
internal fun TokenActionsContent(
    ui: ComputerAccessUi,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
) {
    // The button is disabled while token is null, and the let also skips onCopy if a null token is
    // seen at click time, so onCopy only receives a real string.
    MikaButton(
        text = stringResource(R.string.mcp_copy),
        onClick = { ui.token?.let(onCopy) },
        size = ButtonSize.Small,
        enabled = ui.token != null
    )
    // Regenerate stays enabled even with no token and simply forwards the click.
    MikaButton(
        text = stringResource(R.string.mcp_regenerate),
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        onClick = onRegenerate
    )
}
