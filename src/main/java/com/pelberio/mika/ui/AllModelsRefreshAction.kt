/*
 * Puts a refresh icon button in the top bar of the full model list that calls the provider's
 * refresh action.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun AllModelsTopBarActions(
    actions: ProviderDetailActions,
    state: ListState,
) {
    BarIconButton(
        icon = MikaIcons.refresh,
        contentDescription = ModelsCopy.REFRESH,
        onClick = actions.refresh,
        enabled = state != ListState.Running,
    )
}
