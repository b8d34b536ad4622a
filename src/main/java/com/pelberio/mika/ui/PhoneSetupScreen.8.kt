package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
internal fun LinkText(
    text: String,
    tag: String?,
    onClick: () -> Unit,
) {
    // The 6dp top gap sits outside clickable so it takes no taps, while the 4dp vertical padding
    // sits inside it and enlarges the touch area.
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            // The test tag is optional; without one the link stays untagged.
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
}

@Composable
private fun AutoReadHint() {
    val colors = MikaTheme.colors
    // Modifier order matters: the 10dp top gap stays outside the rounded background, and the 12dp
    // padding after it insets the content inside the tint.
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.okSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-hint"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative: the hint text beside it carries the meaning, so screen readers
        // skip it.
        Icon(
            imageVector = MikaIcons.check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.ok,
        )
        Column {
            Text(
                text = PhoneSetupCopy.AUTO_READ_HINT,
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                text = PhoneSetupCopy.AUTO_READ_FALLBACK,
                modifier = Modifier.padding(top = 4.dp),
                color = colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
