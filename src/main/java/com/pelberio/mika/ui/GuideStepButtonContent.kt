/*
 * Wraps MikaButton at small size, passing the given label and click handler unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

@Composable
internal fun GuideStepButtonContent(
    button: String,
    onClick: () -> Unit,
) {
    MikaButton(button, onClick, size = ButtonSize.Small)
}
