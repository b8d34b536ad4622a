package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Renders model setup for both onboarding and the regular models page. The onboarding flag picks
 * the title, the section order, the extra actions and whether the bottom bar appears.
 */
@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    val focus = LocalFocusManager.current
    // Hide the keyboard whenever the form closes.
    LaunchedEffect(ui.showForm) { if (!ui.showForm) focus.clearFocus() }
    // Without any provider, picking a role opens the provider form first.
    val onPickRole: (ModelRole) -> Unit = remember(ui, actions) {
        { role -> if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role) }
    }
    PageBackground {
        // Navigation-bar padding is applied first, so the IME padding only adds the part of the
        // keyboard that extends beyond the navigation bar. This keeps the content above the
        // keyboard without padding twice.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars).windowInsetsPadding(WindowInsets.ime)) {
            TopBar(title = if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, navIcon = MikaIcons.back, onNav = onBack, navDescription = stringResource(R.string.back))
            // The weight makes the scrolling area fill whatever height the top bar and bottom bar
            // leave, so the bottom bar stays pinned.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                if (onboarding) {
                    Text(
                        ModelSetupCopy.LEAD,
                        color = c.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                }
                // Onboarding leads with providers, because roles need one first. It passes no
                // speech action, so speech settings are only reachable outside onboarding.
                if (onboarding) {
                    ProvidersSection(ui, actions)
                    RolesSection(ui, onPickRole, actions.setReasoningEffort, null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    RolesSection(ui, onPickRole, actions.setReasoningEffort, actions.openSpeech, actions.setModelContext)
                    ProvidersSection(ui, actions)
                    // The usage card is shown only when an openUsage action is supplied.
                    actions.openUsage?.let { openUsage ->
                        GroupCard {
                            MikaButton(ModelsCopy.USAGE, openUsage, Modifier.fillMaxWidth())
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            // The bottom bar only shows during onboarding while the keyboard is hidden.
            if (onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0) {
                Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp)) {
                    ProgressDots(3, Onboarding.dot(OnboardingStep.Model), Modifier.padding(bottom = 14.dp))
                    // Next stays disabled until ui.canNext. Keep the test tag stable, since UI
                    // tests find the button by it.
                    MikaButton(ModelSetupCopy.NEXT, actions.next, Modifier.fillMaxWidth().testTag("setup-next"), enabled = ui.canNext)
                }
            }
        }
    }
}
