/*
 * Renders a text string as an accent-coloured bubble whose width is capped relative to the given
 * maximum.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaColors

@Composable
internal fun ThreadBubbleText(
    text: String,
    maxWidth: Dp,
    colors: MikaColors,
) {
    // Example: a maxWidth of 300.dp caps the bubble at 240.dp. The background is drawn before
    // the padding, so the 11 by 7 dp padding sits inside the coloured shape.
    Text(
        text,
        style = Body,
        color = colors.onAccent,
        modifier = Modifier
            .widthIn(max = maxWidth * 0.80f)
            .background(colors.accent, BubbleShape)
            .padding(horizontal = 11.dp, vertical = 7.dp),
    )
}
