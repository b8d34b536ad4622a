package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Draws the setup page body for the current phase.
@Composable
fun PhoneSetupContent(
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    headsUpLowered: Boolean = false,
    onOpenHeadsUp: () -> Unit = {},
    onAppInfo: () -> Unit = {},
    onSkipAccessibility: () -> Unit = {},
    /** Re-enters a step; offered only in the Guide and Failed phases. */
    onRevisit: (SetupStep) -> Unit = {},
    /** First-run mode: shows the onboarding progress dots and the start-using
     *  label on the success button. */
    onboarding: Boolean = false,
    onOpenPairingChannel: () -> Unit = {},
    /** Non-null shows the diagnostics button below the action. */
    onDiagnostics: (() -> Unit)? = null,
    scanning: Boolean = false,
    onConnectPort: ((Int) -> Unit)? = null,
    usbCommand: String? = null,
    onAskUsb: () -> Unit = {},
    onCopyUsbCommand: () -> Unit = {},
) {
    // Steps can only be revisited in the Guide and Failed phases.
    val canRevisit = view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed
    // The theme colors are read once here and handed to the child bodies.
    val colors = MikaTheme.colors
    PageBackground {
        // The navigation-bar inset applies to the whole page, so the bottom action bar is lifted
        // clear of the system navigation bar.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            TopBar(
                title = PhoneSetupCopy.BAR_TITLE,
                navIcon = MikaIcons.back,
                onNav = onClose,
                navDescription = stringResource(R.string.back),
            )
            // The weight gives this scrolling column only the height left after the top bar and
            // the bottom action bar, so the action bar keeps its natural height and stays on
            // screen however long the steps get. Because padding comes after verticalScroll, the
            // 16dp margins sit inside the scrolled content and move with it.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // The Unavailable phase shows only its own card, with no intro line, steps or
                // footer notes.
                if (view.phase == SetupPhase.Unavailable) {
                    GroupCard {
                        UnavailableGroupCardBody(colors = colors)
                    }
                } else {
                    if (view.phase == SetupPhase.Success) {
                        // On success the body carries a single completion line.
                        Text(
                            text = PhoneSetupCopy.SUCCESS_LINE,
                            modifier = Modifier
                                .padding(top = 4.dp, bottom = 16.dp)
                                .testTag("setup-success"),
                            style = MikaType.body,
                            color = colors.ok,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        // The introductory line shown in every other live phase.
                        Text(
                            text = PhoneSetupCopy.INTRO,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                            fontSize = 14.5.sp,
                            lineHeight = 23.sp,
                            color = colors.ink2,
                        )
                    }
                    // One grouped card holding the setup steps.
                    GroupCard {
                        // The same canRevisit value feeds the footer check below, so both use one
                        // phase rule.
                        SetupGroupCardBody(
                            view = view,
                            onRevisit = onRevisit,
                            canRevisit = canRevisit,
                            onStepAction = onStepAction,
                            onFailureFix = onFailureFix,
                            onAllowNotifications = onAllowNotifications,
                            onOpenPairingChannel = onOpenPairingChannel,
                            headsUpLowered = headsUpLowered,
                            onOpenHeadsUp = onOpenHeadsUp,
                            onConfirmStep = onConfirmStep,
                            onSubmit = onSubmit,
                            onAppInfo = onAppInfo,
                            onSkipAccessibility = onSkipAccessibility,
                            onDiagnostics = onDiagnostics,
                            onConnectPort = onConnectPort,
                            scanning = scanning,
                            usbCommand = usbCommand,
                            onCopyUsbCommand = onCopyUsbCommand,
                            onAskUsb = onAskUsb,
                        )
                    }
                    // The revisit note shows only while some step can be
                    // revisited; the skip note shows until success.
                    if (
                        SetupStep.entries.any { revisitable(canRevisit, view, it) }
                    ) {
                        // This scans every SetupStep entry, so a step added to the enum is checked
                        // here without editing this screen.
                        FooterNote(text = PhoneSetupCopy.REVISIT_NOTE)
                    }
                    if (view.phase != SetupPhase.Success) {
                        // Unavailable never reaches this branch, so in practice the skip note
                        // shows in Guide, Working and Failed.
                        FooterNote(text = PhoneSetupCopy.SKIP_NOTE)
                    }
                }
            }
            // The bottom action bar stays pinned below the scrolling content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            ) {
                // On success, the restart note sits centered above the Done button.
                if (view.phase == SetupPhase.Success) {
                    // The note's wording depends on view.restart.
                    Text(
                        text = PhoneSetupCopy.successNote(view.restart),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        color = colors.ink3,
                        textAlign = TextAlign.Center,
                        style = MikaType.caption,
                    )
                }
                // First-run mode shows the onboarding progress dots.
                if (onboarding) {
                    // The dot count is fixed at three. The current dot comes from the Phone
                    // onboarding step, so it does not change with the setup phase.
                    ProgressDots(
                        count = 3,
                        current = Onboarding.dot(OnboardingStep.Phone),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // Every SetupPhase has a branch, so each phase gets exactly one primary button,
                // and every one of them calls onClose.
                when (view.phase) {
                    SetupPhase.Success -> MikaButton(
                        text = if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-done"),
                    )
                    SetupPhase.Unavailable -> MikaButton(
                        text = stringResource(R.string.ok_got_it),
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-got-it"),
                    )
                    // In the live phases the primary action is a low-emphasis text button, which
                    // keeps attention on the step rows inside the card.
                    SetupPhase.Guide, SetupPhase.Working, SetupPhase.Failed -> MikaButton(
                        text = PhoneSetupCopy.LATER,
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().testTag("setup-later"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Medium,
                    )
                }
                // Low-emphasis diagnostics entry under the action, when provided.
                if (onDiagnostics != null) {
                    // onDiagnostics is a parameter, so inside the null check it is smart-cast and
                    // can be passed directly as onClick.
                    MikaButton(
                        text = PhoneSetupCopy.DIAGNOSTICS,
                        onClick = onDiagnostics,
                        modifier = Modifier.fillMaxWidth().testTag("setup-diagnostics"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}
