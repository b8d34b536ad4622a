package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaType

// Card exibido quando a configuracao do celular nao esta disponivel.
@Composable
internal fun PhoneSetupUnavailableCard(
    colors: MikaColors,
) = Column(
    modifier = Modifier
        .padding(16.dp)
        .testTag("setup-unavailable"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // Title uses the primary ink and semibold body style; the reason below switches to the
    // secondary ink.
    Text(
        PhoneSetupCopy.UNAVAILABLE,
        color = colors.ink,
        fontWeight = FontWeight.SemiBold,
        style = MikaType.body,
    )
    // Reason sits 8dp under the title, with font size and line height set here rather than taken
    // from a MikaType style.
    Text(
        PhoneSetupCopy.UNAVAILABLE_REASON,
        modifier = Modifier.padding(top = 8.dp),
        color = colors.ink2,
        fontSize = 14.5.sp,
        lineHeight = 23.sp,
    )
}
