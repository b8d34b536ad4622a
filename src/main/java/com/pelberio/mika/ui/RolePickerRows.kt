/*
 * Renders each fixed role choice as a radio row with a title and a role-specific note, forwarding
 * taps to `actions.choose`.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun ColumnScope.ModelCardsGroup(
	fixed: List<RoleChoice>,
	ui: ModelSetupUi,
	role: ModelRole,
	actions: RolePickerActions,
) {
	// A row is selected only when `ui.roles` holds exactly that choice for the role; with no
	// entry, none is.
	fixed.forEachIndexed { i, c ->
		RadioRow(
			label = ModelsCopy.choiceTitle(c),
			selected = ui.roles[role] == c,
			onClick = { actions.choose(c) },
			note = ModelsCopy.choiceNote(role, c),
			first = i == 0,
		)
	}
}
