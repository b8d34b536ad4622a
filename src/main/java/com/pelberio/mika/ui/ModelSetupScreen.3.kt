package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// This file shows part of the model setup screen's class: the providers section,
// which lists the configured providers, a probe note, a prompt to pick a main
// role, and the add-provider form. It uses these members declared elsewhere:
//
// @Composable private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions)

@Composable
private fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    val colors = MikaTheme.colors
    // With no providers, the label, card and add row are all skipped.
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            ui.providers.forEachIndexed { index, item ->
                val signedOut = ui.signedOut(item)
                // A signed-out provider shows the sign-out line instead of its listing and roles.
                val sub = if (signedOut) ModelsCopy.CHATGPT_SIGNED_OUT else {
                    ModelsCopy.providerLine(item, ui.listing[item.id], ui.rolesOf(item))
                }
                // An untested provider gets the badge only once it holds a role; any unverified
                // entry always triggers it.
                val bad = ui.unverified(item).isNotEmpty() ||
                    (ui.untested(item) && ui.rolesOf(item).isNotEmpty())
                ProviderRow(
                    item = item,
                    sub = sub,
                    first = index == 0,
                    badge = if (bad) ModelsCopy.UNVERIFIED else null,
                    onClick = { actions.openProvider(item.id) },
                )
            }
            // The add row is hidden while the form is open; the form itself renders below the
            // card.
            if (!ui.showForm) {
                ListRow(
                    icon = MikaIcons.plus,
                    title = ModelsCopy.ADD_PROVIDER,
                    tint = colors.accent,
                    tone = TileTone.Accent,
                    onClick = actions.openForm,
                )
            }
        }
    }
    // The probe note shows even when the provider list is empty.
    ui.probeNote?.let {
        FooterNote(it, Modifier.testTag("setup-probe-note"), color = colors.warn)
    }
    // While a provider is picked for probing and no main role is set, offer to pick it.
    if (ui.pickToProbe != null && ui.roles.main == null) {
        // Modifier order matters: the outer start and bottom padding sits outside the clickable
        // area, while the inner 4.dp vertical padding falls inside it and enlarges the tap target.
        Text(
            ModelSetupCopy.PICK_MAIN,
            Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { actions.pickRole(ModelRole.Main) }
                .testTag("setup-pick-main")
                .padding(vertical = 4.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    if (ui.showForm) AddProviderForm(ui, actions)
    FooterNote(ModelsCopy.KEY_NOTE)
}
