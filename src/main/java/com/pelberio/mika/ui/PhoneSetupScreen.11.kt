package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Single-line card with the degraded-mode notice and a clickable action
 * that opens the phone setup screen.
 */
@Composable
fun PhoneSetupLine(onOpen: () -> Unit) {
    val shape = MikaShapes.card
    // Modifier order matters here: the bottom padding comes before cardSurface, so it leaves a
    // 12dp gap outside the card, while the later padding insets the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .cardSurface(MikaTheme.colors, shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the notice all width left over after the action, so a long notice wraps
        // instead of pushing the action off the row.
        Text(
            PhoneSetupCopy.DEGRADED_LINE,
            color = MikaTheme.colors.ink2,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f)
        )
        // Clickable comes before the 4dp padding, so the padding also counts as part of the tap
        // area.
        Text(
            PhoneSetupCopy.DEGRADED_ACTION,
            color = MikaTheme.colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(4.dp)
                .testTag("phone-setup-open")
        )
    }
}
