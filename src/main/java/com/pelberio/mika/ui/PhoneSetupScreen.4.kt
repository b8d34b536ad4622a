package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaTheme

// A step may be revisited only when revisiting is allowed, it is not the current step,
// it belongs to the revisitable set and it has already been done, skipped or failed.
private fun isRevisitable(allowSetupRevisit: Boolean, view: SetupView, step: SetupStep): Boolean =
    allowSetupRevisit &&
        step != view.current &&
        PhoneSetupFlow.REVISITABLE.contains(step) &&
        setOf(StepMark.Done, StepMark.Skipped, StepMark.Failed).contains(view.marks.getValue(step))

@Composable
private fun UsbStartCard(
    restart: HelperRestart,
    command: String,
    onCopy: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The heading and detail both come from PhoneSetupCopy for this restart value.
    val (heading, detail) = PhoneSetupCopy.usbCard(restart)
    // Modifier order matters here. The top padding comes before the background, so it leaves a gap
    // outside the tinted card. The 12dp padding after the background insets the text inside it.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-usb"),
    ) {
        Text(heading, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(detail, color = colors.ink2, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        // The command sits in its own inner box in a monospace font, set apart from the card text.
        // Its test tag lets tests check that text.
        Text(
            command,
            color = colors.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .background(colors.fill, RoundedCornerShape(10.dp))
                .padding(10.dp)
                .testTag("setup-usb-command"),
        )
        // The card copies nothing itself. Pressing the button only calls the caller's onCopy.
        PillButton(PhoneSetupCopy.USB_COPY, filled = false, testTag = "setup-usb-copy", onClick = onCopy)
    }
}
