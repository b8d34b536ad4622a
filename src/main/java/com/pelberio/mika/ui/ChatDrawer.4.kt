/*
 * Draws a drawer header row with a section caption on the left and a small tappable control on the
 * right that calls the caller's onClick. RunningLabel lays out the row and hands the caption to
 * SectionLabel, which fixes its padding, colour and style.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.DirectionalIcon
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Styles shared with the other parts of this file:
private val NavShape = RoundedCornerShape(12.dp)
/**
 * Caption style for SectionLabel; the 17sp line height gives each 12.5sp line a fixed height.
 */
private val SectionText = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)

@Composable
private fun RunningLabel(onClick: () -> Unit) {
    val colors = MikaTheme.colors
    // Bottom alignment lines up the bottoms of the caption and the control, so their bottom
    // paddings (6dp and 4dp) decide how they sit against the next content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 12.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight gives the caption all the width the control leaves, which pushes the control
        // to the end of the row, 12dp in from the edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            SectionLabel(stringResource(R.string.drawer_running))
        }
        // Clipping before clickable keeps the press indication inside the 12dp rounded corners.
        // Padding after clickable enlarges the touch area. The tag lets UI tests find the control.
        Row(
            modifier = Modifier
                .clip(NavShape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 4.dp)
                .testTag("drawer-screens"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icons have null descriptions, so accessibility services read only the text label
            // with the button role.
            Icon(
                imageVector = MikaIcons.screens,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.ink3,
            )
            Text(
                text = stringResource(R.string.drawer_screens),
                color = colors.ink2,
                style = MikaType.hint,
            )
            DirectionalIcon(
                imageVector = MikaIcons.chevron,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = colors.ink3,
            )
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 14.dp, bottom = 6.dp),
        color = MikaTheme.colors.ink3,
        style = SectionText,
    )
}
