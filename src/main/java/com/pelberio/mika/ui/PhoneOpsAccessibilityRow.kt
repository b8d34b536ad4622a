/*
 * Draws a precomputed accessibility label in its given tone as a row's trailing value when
 * invoked.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class PhoneOpsAccessibilityRow(
    private val a11yText: String,
    private val a11yTone: ValueTone,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        RowValue(a11yText, a11yTone)
    }
}
