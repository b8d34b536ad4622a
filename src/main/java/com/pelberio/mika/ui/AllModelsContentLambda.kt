/*
 * Renders the page listing every model of one provider, with a fixed header over a scrolling list.
 * The header is a top bar with back and extra actions, a filter field, and a note for the listing
 * state. The filter text and the chosen model are kept in MutableState objects owned by the
 * caller, so edits made here are read back by the caller. This function never filters anything
 * itself: it draws `shown` in order and hands `query`, `shown` and `all` to the footer.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * The filterable "all models" page for a connected provider.
 */
@Composable
internal fun BoxScope.AllModels(
    provider: Provider,
    ui: ModelSetupUi,
    state: ListState,
    all: List<ModelOption>,
    shown: List<ModelOption>,
    query: String,
    colors: MikaColors,
    actions: ProviderDetailActions,
    filterState: MutableState<String>,
    usingState: MutableState<ModelOption?>,
    onBack: () -> Unit,
) {
    // Property delegation reads and writes the caller's state objects directly, so assigning
    // `filter` or `using` updates the caller.
    var filter by filterState
    var using by usingState
    // Navigation-bar and IME insets are both applied so the filter field and the list bottom stay
    // clear of the system bar and the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)
            .windowInsetsPadding(WindowInsets.ime)
    ) {
        // The title is built from the provider's display name, and the action slot also receives
        // the list state.
        TopBar(
            ModelsCopy.allModelsTitle(ModelsCopy.providerName(provider)), MikaIcons.back,
            onBack, stringResource(R.string.back),
            actions = { AllModelsTopBarActions(actions, state) },
        )
        Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 10.dp)) {
            // Typing only writes `filterState`; the rows change only when the caller passes a new
            // `shown`.
            SearchField(
                value = filter,
                onValueChange = { filter = it },
                placeholder = ModelsCopy.FILTER_HINT,
                modifier = Modifier.testTag("all-models-filter"),
            )
        }
        // Only Running and Failed show a note, with Failed shown in the theme's bad colour. Every
        // other state leaves the space empty.
        when (state) {
            ListState.Running -> FooterNote(ModelsCopy.LISTING)
            is ListState.Failed ->
                FooterNote(ModelSetupCopy.failed(state.message), color = colors.bad)
            else -> Unit
        }
        // `weight(1f)` gives the list whatever height the header rows leave, so only the list
        // scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Rows are keyed by `option.id`, so ids must be unique within `shown`. Tapping use on
            // a row sets `using` to that option, which recomposes every row with the new
            // selection.
            itemsIndexed(shown, key = { _, option -> option.id }) { index, option ->
                AllModelsRow(
                    shown = shown,
                    index = index,
                    option = option,
                    colors = colors,
                    ui = ui,
                    provider = provider,
                    using = using,
                    onUse = { using = option },
                )
            }
            // The footer is the last lazy item, so it scrolls with the rows rather than staying
            // pinned.
            item {
                AllModelsFooter(query = query, shown = shown, all = all)
            }
        }
    }
}
