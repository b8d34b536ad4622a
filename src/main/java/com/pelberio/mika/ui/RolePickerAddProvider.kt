/*
 * Adds a single accent-tinted row to a role picker column that calls `actions.addProvider` when
 * tapped.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.ModelsPickerNote(
	c: MikaColors,
	actions: RolePickerActions,
) {
	// This is the only row emitted here, so it is passed `first = true`.
	ListRow(
		icon = MikaIcons.plus,
		title = ModelsCopy.ADD_PROVIDER,
		first = true,
		tint = c.accent, tone = TileTone.Accent, onClick = actions.addProvider,
	)
}
