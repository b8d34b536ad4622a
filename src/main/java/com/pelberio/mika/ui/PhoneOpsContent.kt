package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Builds the phone rows in order: accessibility, Built-in Shell on SDK 31 and up only, then system
 * version.
 */
@Composable
internal fun PhoneOpsStatusContent(
    status: SystemStatus,
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    androidRelease: String,
) {
    // Row 1 — Accessibility status
    val (a11yText, a11yTone) = StatusCopy.accessibilityValue(status.accessibility)
    // The row is clickable only while an accessibility problem is reported.
    val a11yProblem = check.problems.firstOrNull { p ->
        p is Problem.Accessibility
    }
    // A chevron always shows, but `onClick` is null when no accessibility problem exists. Only
    // the first such problem is passed on.
    ListRow(
        icon = MikaIcons.hand,
        title = stringResource(R.string.settings_a11y),
        subtitle = stringResource(R.string.settings_a11y_sub),
        showChevron = true,
        onClick = a11yProblem?.let { p -> { onProblem(p) } },
        trailing = {
            RowValue(a11yText, a11yTone)
        },
    )

    // Row 2 — Built-in Shell, shown on Android 12+ only. A shell that can be
    // reconnected shows the reconnect link instead of its status value.
    if (status.sdkInt >= 31) {
        val phone = status.builtinShell
        val (hText, hTone) = PhoneSetupCopy.statusValue(phone)
        // This one flag decides both the subtitle and the trailing value, so the two always
        // agree.
        val canReconnect = PhoneSetupCopy.canReconnect(phone)
        ListRow(
            icon = MikaIcons.link,
            title = PhoneSetupCopy.ROW_TITLE,
            subtitle = if (canReconnect && phone is BuiltinShellStatus.Failed) {
                // A reconnectable failure is summed up by its title.
                PhoneSetupCopy.failure(phone.reason).title
            } else {
                PhoneSetupCopy.statusLine(phone, status.usbDebugging)
            },
            onClick = { onProblem(Problem.PhoneHelper(phone)) },
            trailing = {
                if (canReconnect) {
                    RowValue(PhoneSetupCopy.RECONNECT, ValueTone.Link)
                } else {
                    RowValue(hText, hTone)
                }
            },
        )
    }

    // Row 3 — System version: below Android 12 (SDK 31) it is unsupported;
    // a focus warning still counts as available.
    val tooOld = status.sdkInt < 31
    // This looks for a reported focus leak problem in the check result.
    val staysInForeground = check.problems.contains(Problem.FocusMayLeak)
    // `androidRelease` is filled into the version text; the focus variant
    // is used while focus may leak.
    val systemText = if (staysInForeground) {
        stringResource(R.string.settings_android_focus, androidRelease)
    } else {
        stringResource(R.string.settings_android, androidRelease)
    }
    ListRow(
        icon = MikaIcons.phone,
        title = stringResource(R.string.settings_system_version),
        subtitle = systemText,
        onClick = when {
            tooOld -> { { onProblem(Problem.SystemTooOld) } }
            staysInForeground -> { { onProblem(Problem.FocusMayLeak) } }
            else -> null
        },
        trailing = {
            if (tooOld) {
                RowValue(stringResource(R.string.pill_unsupported), ValueTone.Bad)
            } else if (staysInForeground) {
                RowValue(stringResource(R.string.pill_available), ValueTone.Plain)
            } else {
                RowValue(stringResource(R.string.settings_meets), ValueTone.Ok)
            }
        },
    )
}
