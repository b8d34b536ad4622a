package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Spinner with a status line; shows the port-scanning text while scanning.
@Composable
internal fun WorkingLine(scanning: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(top = 8.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = MikaTheme.colors.accent
        )
        // The setup-working tag stays the same whichever text is shown, so tests can find the line
        // in both states.
        Text(
            text = if (scanning) PhoneSetupCopy.SCANNING_PORTS else PhoneSetupCopy.WORKING,
            fontSize = 13.5.sp,
            color = MikaTheme.colors.ink2,
            modifier = Modifier.testTag("setup-working")
        )
    }
}

@Composable
private fun PillButton(
    label: String,
    primary: Boolean,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // then(Modifier) leaves the chain unchanged when testTag is null, so untagged buttons add no
    // test tag.
    MikaButton(
        onClick = onClick,
        text = label,
        modifier = Modifier
            .padding(top = 10.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
}

/* ---- 手机助手组（设置页：改状态、改重配 / 解除） ---- */

@Composable
fun PhoneHelperSection(
    status: BuiltinShellStatus,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    usbDebugging: Boolean = true,
) {
    // Held outside GroupCard so the confirm dialog is composed beside the card rather than inside
    // it. Every dialog exit path sets it back to false.
    var confirming by remember { mutableStateOf(false) }
    GroupCard {
        // Only the text half of statusValue is shown here; the second element of the pair is
        // discarded.
        val (statusText, _) = PhoneSetupCopy.statusValue(status)
        ListRow(
            icon = MikaIcons.phone,
            title = PhoneSetupCopy.ROW_TITLE,
            subtitle = PhoneSetupCopy.statusLine(status, usbDebugging),
            showChevron = true,
        ) {
            Text(
                statusText,
                modifier = Modifier.testTag("phone-helper-status"),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = MikaTheme.colors.ok
            )
        }
        // Re-pairing stays clickable in every status, including NotPaired, where it serves as the
        // first pairing.
        ListRow(
            icon = MikaIcons.link,
            title = PhoneSetupCopy.REPAIR,
            subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
            onClick = onRepair
        )
        // Unpairing is disabled and greyed out when nothing is paired.
        ListRow(
            icon = MikaIcons.close,
            title = PhoneSetupCopy.UNPAIR,
            subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
            tint = if (status == BuiltinShellStatus.NotPaired) MikaTheme.colors.ink3
            else MikaTheme.colors.bad,
            tile = if (status == BuiltinShellStatus.NotPaired) TileTone.Neutral
            else TileTone.Bad,
            onClick = if (status == BuiltinShellStatus.NotPaired) null else ({
                // Tapping only opens the confirmation. onUnpair runs solely from the dialog's
                // confirm button, never directly from this row.
                confirming = true
            })
        )
    }
    if (confirming) {
        // Confirm clears the flag before calling onUnpair, so the dialog is gone even if the
        // callback changes status or navigates away.
        MikaDialog(
            onDismissRequest = { confirming = false },
            title = { Text(PhoneSetupCopy.UNPAIR_TITLE) },
            text = { Text(PhoneSetupCopy.UNPAIR_BODY) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    onUnpair()
                }) {
                    Text(PhoneSetupCopy.UNPAIR)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(PhoneSetupCopy.CANCEL)
                }
            }
        )
    }
}
