/*
 * Renders the body of one setup step from a SetupView snapshot, top to bottom: the step's copy, a
 * failure box with its fix, a suspect notice with a go-back button, pairing-code notification
 * guidance, and the step's buttons. It keeps no state of its own; every user action leaves through
 * the callbacks passed in. The notifyBlocked flag, computed just before the pairing section, feeds
 * both notification fix buttons and the main action button. Whether a failure is present decides
 * whether the main action button appears and what flag the suspect's go-back button gets.
 */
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Draws the body of the current setup step: its copy, the failure and suspect notices,
 * the notification and port hints, and the action buttons.
 */
@Composable
private fun CurrentStepBody(
    step: SetupStep,
    view: SetupView,
    onAction: (SetupStep) -> Unit,
    onFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean, // heads-up notifications are turned down for the app
    onOpenHeadsUp: () -> Unit,
    onConfirm: (SetupStep) -> Unit,
    onPair: (String, Int) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onGoBack: (SetupStep?) -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
) {
    // The copy is looked up once per step. Its body is always shown, and its action, if any, later
    // decides whether the main action button is drawn.
    val copy = PhoneSetupCopy.step(step)
    Text(
        text = copy.body,
        modifier = Modifier.padding(top = 2.dp),
        color = MikaTheme.colors.ink2,
        style = MikaType.caption,
    )

    // Copied into a local so Kotlin can smart-cast it to non-null inside the block; a property
    // read on view would not allow that.
    val failure = view.failure
    if (failure != null) {
        val failureCopy = PhoneSetupCopy.failure(failure.reason)
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.badSoft, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            Text(
                text = failureCopy.title,
                color = MikaTheme.colors.bad,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = failureCopy.body,
                modifier = Modifier.padding(top = 2.dp),
                color = MikaTheme.colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // The USB command fix is already shown by the USB fallback.
        if (failure.fix != BuiltinShellFix.RunUsbCommand || !view.usbFallback) {
            // Reached for every fix except RunUsbCommand while usbFallback is true. For example,
            // RunUsbCommand with usbFallback false still shows this button.
            PillButton(PhoneSetupCopy.fixLabel(failure.fix), true, "setup-fix", { onFix(failure.fix) })
        }
        // The port entry needs all three conditions: the Connect step, a ConnectFailed reason, and
        // a non-null handler. Passing null for onConnectPort hides it even after a connect
        // failure.
        if (step == SetupStep.Connect && failure.reason == BuiltinShellFailure.ConnectFailed && onConnectPort != null) {
            ConnectPort(onConnectPort)
        }
        // The diagnostics link appears only in the Failed phase, so a failure reported in any
        // other phase shows no link.
        if (view.phase == SetupPhase.Failed && onDiagnostics != null) {
            LinkText(PhoneSetupCopy.DIAGNOSTICS, "setup-diagnostics-failed", onDiagnostics)
        }
    }

    // Also a local for the smart cast. The suspect notice is drawn independently of the failure
    // box, so both can show at once.
    val suspect = view.suspect
    if (suspect != null) {
        Text(
            text = PhoneSetupCopy.suspect(suspect),
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .testTag("setup-suspect"),
            color = MikaTheme.colors.ink,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The flag is true only while no failure is shown, so it changes depending on whether a
        // fix button sits above this one.
        PillButton(
            PhoneSetupCopy.goBackTo(suspect.step),
            view.failure == null,
            "setup-suspect-back",
            { onGoBack(suspect.step) },
        )
    }

    // Pairing can't go on until notifications are allowed, unless the code is read automatically.
    val notifyBlocked = step == SetupStep.PairingCode && view.needsNotifications && !view.autoRead
    // Everything in this block concerns notifications and is shown only on the pairing-code step.
    if (step == SetupStep.PairingCode) {
        when (view.notifyIssue) {
            // No notification issue means nothing is drawn here.
            null -> {}
            PairingNotifyIssue.NotificationsOff -> {
                Text(
                    text = PhoneSetupCopy.NEED_NOTIFICATIONS,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // For example, with needsNotifications true and autoRead false, notifyBlocked is
                // true. That same value is then passed to this button and used to disable the main
                // action.
                PillButton(
                    PhoneSetupCopy.ALLOW_NOTIFICATIONS,
                    notifyBlocked,
                    "setup-notify-fix",
                    { onAllowNotifications() },
                )
            }
            PairingNotifyIssue.ChannelOff -> {
                Text(
                    text = PhoneSetupCopy.PAIRING_CHANNEL_OFF,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                PillButton(
                    PhoneSetupCopy.OPEN_PAIRING_CHANNEL,
                    notifyBlocked,
                    "setup-notify-fix",
                    { onOpenPairingChannel() },
                )
            }
            PairingNotifyIssue.ChannelLowered -> {
                // The lowered-channel notice is skipped entirely while autoRead is true. Its
                // button calls onOpenPairingChannel, not onOpenHeadsUp.
                if (!view.autoRead) {
                    Text(
                        text = PhoneSetupCopy.PAIRING_LOWERED,
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                            .padding(12.dp)
                            .testTag("setup-pairing-lowered"),
                        color = MikaTheme.colors.ink,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    PillButton(
                        PhoneSetupCopy.OPEN_HEADS_UP,
                        false,
                        "setup-pairing-lowered-open",
                        { onOpenPairingChannel() },
                    )
                }
            }
        }
        // The heads-up warning is suppressed while view.needsNotifications is true, whatever
        // headsUpLowered says.
        if (headsUpLowered && !view.needsNotifications) {
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("setup-heads-up"),
            ) {
                Text(
                    text = PhoneSetupCopy.HEADS_UP_LOWERED,
                    color = MikaTheme.colors.warn,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
            }
            PillButton(PhoneSetupCopy.OPEN_HEADS_UP, false, "setup-heads-up-open", { onOpenHeadsUp() })
        }
        // Exactly one of the two hints is drawn on the pairing step.
        if (view.autoRead) {
            AutoReadHint()
        } else {
            NotifyGuide()
        }
        // Like the lowered-channel notice, the port-found line is hidden whenever autoRead is
        // true.
        if (view.portFound && !view.autoRead) {
            Text(
                text = PhoneSetupCopy.PORT_FOUND,
                modifier = Modifier.padding(top = 8.dp),
                color = MikaTheme.colors.ok,
                fontSize = 13.sp,
            )
        }
    }

    val isAccessibility = step == SetupStep.Accessibility
    if (isAccessibility) {
        // The skip button ignores the failure state, so it is offered on the Accessibility step
        // even with a failure shown.
        PillButton(PhoneSetupCopy.ACCESSIBILITY_SKIP, true, "setup-skip-a11y", onSkipAccessibility)
    }
    // Any failure hides the main action, leaving the fix button in its place. Its flag is false on
    // the Accessibility step and when notifyBlocked is true.
    if (view.failure == null && copy.action != null) {
        PillButton(copy.action, !isAccessibility && !notifyBlocked, "setup-action", { onAction(step) })
    }
    if (isAccessibility && view.showAppInfo) {
        PillButton(PhoneSetupCopy.APP_INFO, false, "setup-app-info", onAppInfo)
    }
    // Membership in CONFIRMABLE alone decides this button; failure and phase are not checked.
    if (step in PhoneSetupFlow.CONFIRMABLE) {
        PillButton(PhoneSetupCopy.TURNED_ON_NEXT, false, "setup-confirm", { onConfirm(step) })
    }
    if (step == SetupStep.PairingCode) {
        // ManualCode receives true until a port is found, then false.
        ManualCode(!view.portFound, onPair)
    }
    // Passes null rather than a step, unlike the suspect button above, which passes suspect.step
    // to onGoBack.
    if (view.revisiting) {
        LinkText(PhoneSetupCopy.REVISIT_BACK, "setup-revisit-back", { onGoBack(null) })
    }
}
