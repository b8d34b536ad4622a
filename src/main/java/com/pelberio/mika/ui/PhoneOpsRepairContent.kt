/*
 * Renders the repair and unpair rows for the built-in shell. Repair is always clickable and calls
 * onRepair directly. Unpair only sets the shared confirmUnpairDelegate state to true, so the
 * actual unpairing waits on whatever reads that state.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
internal fun PhoneOpsChannelContent(
    onRepair: () -> Unit,
    status: SystemStatus,
    confirmUnpairDelegate: MutableState<Boolean>,
) {
    // The trailing value repeats the repair label in link tone, so it reads as an action rather
    // than a status.
    ListRow(
        icon = MikaIcons.link,
        title = PhoneSetupCopy.REPAIR,
        subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
        showChevron = true,
        onClick = onRepair,
        trailing = {
            RowValue(PhoneSetupCopy.REPAIR, ValueTone.Link)
        },
    )
    // Unpair asks for confirmation first; it is grayed out and not
    // clickable while nothing is paired.
    val nothingPaired = status.builtinShell == BuiltinShellStatus.NotPaired
    // Tint and tone both come from nothingPaired, so the icon colour and tile tone always agree.
    val unpairColor = if (nothingPaired) MikaTheme.colors.ink3 else MikaTheme.colors.bad
    val unpairTone = if (nothingPaired) TileTone.Neutral else TileTone.Bad
    ListRow(
        icon = MikaIcons.close,
        title = PhoneSetupCopy.UNPAIR,
        subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
        tint = unpairColor,
        tone = unpairTone,
        onClick = if (nothingPaired) null else {
            { confirmUnpairDelegate.value = true }
        },
    )
}
