/*
 * Lists one provider's models as radio rows tagged for the current role, and then a manual-entry
 * field for that provider. Picks go through `actions` keyed by provider id and model id.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun ColumnScope.ModelCardsForProvider(
	shown: List<ModelOption>,
	provider: Provider,
	ui: ModelSetupUi,
	actions: RolePickerActions,
	role: ModelRole,
) {
	// Only the first 80 options get rows, and only index 0 gets `first = true`.
	shown.take(80).forEachIndexed { i, m ->
		RadioRow(
			label = m.id,
			selected = ui.picked(role, provider.id, m.id),
			onClick = { actions.pick(provider.id, m.id) },
			first = i == 0,
			style = modelIdStyle,
				trailing = { RolePickerTags(m, role)() },
		)
	}
	// Shown even when the list is empty; state is `ListState.Idle` when `manualPick` has no entry
	// for this provider.
	ManualModel(
		provider = provider,
		state = ui.manualPick[provider.id] ?: ListState.Idle,
		enabled = true,
		onUse = { actions.pickManual(provider.id, it) },
	)
}
