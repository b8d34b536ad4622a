package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The choices a role shows ahead of the listed models: none for Main,
 * `Same as main` for every optional role, and `Off` for Vision only.
 */
internal fun fixedChoices(role: ModelRole): List<RoleChoice> = when (role) {
    ModelRole.Main -> emptyList()
    ModelRole.Vision -> listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    ModelRole.Light -> listOf(RoleChoice.SameAsMain)
}

@Composable
fun RolePickerContent(
    ui: ModelSetupUi,
    role: ModelRole,
    actions: RolePickerActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    // rememberSaveable keeps the typed text across configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    val groups = ui.providers.map { it to ui.options(it) }
    // Counts every option before filtering, so the filter field stays visible while typing even if
    // few models match.
    val total = groups.sumOf { it.second.size }
    // Whitespace-only text counts as no filter, and edge spaces never block a match.
    val q = filter.trim()

    Page(title = ModelsCopy.roleName(role), onBack = onBack) {
        Text(
            ModelsCopy.roleHint(role),
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = colors.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
        )

        fixedChoices(role).takeIf { it.isNotEmpty() }?.let { fixed ->
            GroupCard { ModelCardsGroup(fixed, ui, role, actions) }
        }

        // Long lists get a filter field.
        if (total > PICK_FILTER_THRESHOLD) {
            GroupLabel(
                ModelsCopy.PICK_FROM,
                Modifier.padding(top = 8.dp),
            )
            Box(modifier = Modifier.padding(bottom = 4.dp), contentAlignment = Alignment.TopStart) {
                SearchField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = ModelsCopy.FILTER_HINT,
                    modifier = Modifier.testTag("model-filter"),
                )
            }
        }

        var anyShown = false
        groups.forEach { (provider, options) ->
            val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // True only when the provider has listed its models and the list is empty.
            val listedEmpty = provider.models?.isEmpty() == true
            // A group with no match for the filter is skipped.
            if (q.isNotEmpty() && shown.isEmpty()) return@forEach
            val listing = ui.listing[provider.id]
            GroupLabel(ModelsCopy.providerName(provider))
            // Only the first matching footer below appears, so a failed manual probe outranks the
            // listing status.
            GroupCard { ModelCardsForProvider(shown, provider, ui, actions, role) }
            when {
                // A manual pick whose probe failed.
                (ui.manualPick[provider.id] as? ListState.Failed) != null -> FooterNote(
                    (ui.manualPick[provider.id] as ListState.Failed).message,
                    Modifier.testTag("manual-model-failed"),
                    color = colors.bad,
                )
                // A manual pick still being probed.
                !listedEmpty && ui.manualPick[provider.id] == ListState.Running -> FooterNote(
                    ModelSetupCopy.TESTING,
                    Modifier.testTag("pick-probe-running"),
                )
                listing == ListState.Running -> FooterNote(ModelsCopy.LISTING)
                listing is ListState.Failed -> FooterNote(ModelSetupCopy.failed(listing.message), color = colors.bad)
                // For 95 shown models this passes 15 to ModelsCopy.more.
                shown.size > 80 -> FooterNote(ModelsCopy.more(shown.size - 80))
            }
            // Without a filter every group reaches here, even an empty one; the flag is read only
            // when a filter is set.
            anyShown = true
        }

        // Without a filter, empty groups still show their labels, so this note needs a filter.
        if (q.isNotEmpty() && !anyShown) FooterNote(ModelsCopy.NO_MATCH)

        // Shown only when there are no providers; a provider with no options still gets its own
        // label and card.
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)
        GroupCard(Modifier.padding(top = 8.dp)) {
            ModelsPickerNote(colors, actions)
        }
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}

/**
 * Compared with the total across all providers: 9 options show the filter field, 8 do not.
 */
private const val PICK_FILTER_THRESHOLD = 8
