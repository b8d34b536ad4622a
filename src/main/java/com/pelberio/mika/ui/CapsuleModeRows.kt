/*
 * Draws one radio row per capsule mode, checks the row that matches the current mode, and passes
 * each tap to the callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.RadioRow

internal class CapsuleModeRows(private val mode: CapsuleMode?, private val onMode: (CapsuleMode) -> Unit) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        CapsuleMode.entries.forEachIndexed { index, item ->
            val checked = item === this.mode
            RadioRow(
                CapsuleSettingsCopy.label(item),
                checked,
                { onMode(item) },
                CapsuleSettingsCopy.detail(item),
                index == 0,
            )
        }
    }
}
