/*
 * Renders the provider detail sheet's body from top to bottom: a connection section chosen by
 * provider kind, a list failure note, a models header with refresh, the model card, verification
 * notes with a retest button, a list-status note and the delete row. All data comes in through the
 * constructor. The `ui` object answers the per-provider untested, unverified and retest questions.
 * `actions` supplies the refresh and retest callbacks. The three `MutableState` fields are handed
 * to child composables.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

/** The detail sheet's body: connection, models and delete. */
internal class ProviderDetailBody(
    private val provider: Provider,
    private val ui: ModelSetupUi,
    private val state: ListState,
    private val actions: ProviderDetailActions,
    private val list: List<ModelOption>,
    private val colors: MikaColors,
    private val changingKey: MutableState<Boolean>,
    private val using: MutableState<ModelOption?>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        GroupLabel(ModelsCopy.CONNECTION)
        when {
            // The `when` takes the first match, so a ChatGpt provider gets its own connection even
            // if its `signIn` is "openrouter". Xai or "openrouter" sign-in uses the account
            // connection, and every other provider gets the key card, which receives
            // `changingKey`.
            provider.kind == ProviderConfig.Kind.ChatGpt ->
                ChatGptConnection(ui, state, actions)
            provider.kind == ProviderConfig.Kind.Xai || provider.signIn == "openrouter" ->
                AccountConnection(ui, provider, state, actions)
            else -> GroupCard { ProviderDetailGroupCard(state, provider, changingKey, ui) }
        }

        // Only a Failed list state shows its message, in the bad colour.
        if (state is ListState.Failed) FooterNote(ModelSetupCopy.failed(state.message), color = colors.bad)

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            GroupLabel(ModelsCopy.MODELS, Modifier.weight(1f))
            BarIconButton(
                MikaIcons.refresh,
                contentDescription = ModelsCopy.REFRESH,
                onClick = actions.refresh,
                enabled = state != ListState.Running,
            )
        }
        // The model card and its note appear only when there is at least one model to show.
        if (list.isNotEmpty()) {
            GroupCard { ProviderModelsCard(provider, list, colors, using, actions, ui) }
            FooterNote(ModelsCopy.MODELS_NOTE)
        }
        val untested = ui.untested(provider)
        val problem = ui.unverified(provider)
        // The untested note takes the place of the unverified one.
        if (untested) {
            FooterNote(
                ModelsCopy.UNTESTED_NOTE,
                color = colors.warn,
                modifier = Modifier.testTag("provider-untested"),
            )
        } else if (problem.isNotEmpty()) {
            FooterNote(
                ModelsCopy.unverifiedNote(problem),
                color = colors.warn,
                modifier = Modifier.testTag("provider-unverified"),
            )
        }
        // The retest button depends only on `problem`, so it still shows when the untested note
        // has replaced the unverified one.
        if (problem.isNotEmpty()) {
            // This is a per-provider retest state looked up by id. When there is no entry, the
            // button reads RETEST and stays enabled.
            val retest = ui.retest[provider.id]
            MikaButton(
                if (retest == ListState.Running) ModelSetupCopy.TESTING else ModelsCopy.RETEST,
                actions.retest,
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .testTag("provider-retest"),
                ButtonKind.Secondary,
                ButtonSize.Medium,
                enabled = retest != ListState.Running,
            )
            // A failed retest shows its message directly below the button.
            if (retest is ListState.Failed) {
                FooterNote(retest.message, color = colors.bad, modifier = Modifier.testTag("provider-retest-failed"))
            }
        }
        // An empty model list and a never-fetched one get different notes.
        when {
            // An untested provider with an empty fetched list gets no note, because the first
            // branch is skipped and the second needs `models` to be null. For example, with
            // `models` null, an empty list and state not Running, NOT_LISTED shows. While Running,
            // no note shows.
            provider.models?.isEmpty() == true && !untested -> FooterNote(ModelsCopy.NO_LIST_NOTE)
            provider.models == null && list.isEmpty() && state != ListState.Running ->
                FooterNote(ModelsCopy.NOT_LISTED)
        }

        // The delete row always closes the body, and `confirmDelete` is passed for it to read and
        // set.
        GroupCard(Modifier.padding(top = 8.dp)) { ProviderDeleteRow(colors, confirmDelete) }
    }
}
