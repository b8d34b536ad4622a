/*
 * Shows a switch inside a row, checked according to `sees`, that passes each toggle to `onVision`.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

private class UseAsSheetVisionSwitch(
	private val sees: Boolean,
	private val onVision: (Boolean) -> Unit,
) {
	@Composable
	operator fun RowScope.invoke() {
		// The test tag lets UI tests find this switch by name.
		MikaSwitch(
			checked = sees,
			onCheckedChange = onVision,
			modifier = Modifier.testTag("model-sees-images"),
		)
	}
}
