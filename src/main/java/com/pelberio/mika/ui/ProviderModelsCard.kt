/*
 * Previews up to three of a provider's models with their roles, and adds a view-all row when there
 * are more; tapping a model stores it in the caller's using state.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaColors

@Composable
internal fun ProviderModelsCard(
    provider: Provider,
    list: List<ModelOption>,
    colors: MikaColors,
    using: MutableState<ModelOption?>,
    actions: ProviderDetailActions,
    ui: ModelSetupUi,
) {
    list.take(3).forEachIndexed { i, m ->
        ModelRow(m, ui.rolesOf(provider.id, m.id), isFirst = i == 0) { using.value = m }
    }
    // Five models, say, give three model rows plus a row titled by viewAll(5); an empty list emits
    // nothing.
    if (list.size > 3) {
        ListRow(icon = null, title = ModelsCopy.viewAll(list.size),
            titleColor = colors.accent, onClick = actions.showAll)
    }
}
