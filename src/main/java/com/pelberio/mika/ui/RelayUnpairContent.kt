/*
 * Draws the unpair button, which never unpairs directly but only raises the shared confirm flag.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

internal class RelayUnpairContent(
    private val busy: Boolean,
    private val confirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clicking again while confirm is already true just writes true again; the button uses the
        // Text kind and is disabled while busy.
        MikaButton(
            text = stringResource(R.string.relay_unpair),
            onClick = { confirm.value = true },
            kind = ButtonKind.Text,
            size = ButtonSize.Small,
            enabled = !busy,
        )
    }
}
