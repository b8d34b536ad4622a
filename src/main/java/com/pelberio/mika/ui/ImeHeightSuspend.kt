package com.pelberio.mika.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.first

// Waits until the keyboard has risen to at least 90% of the panel height.
internal class ImeHeightSuspend(
    private val ime: WindowInsets,
    private val density: Density,
    private val nav: WindowInsets,
    private val panelPx: Int,
) : suspend () -> Int {
    /**
     * Nav bar height is subtracted; with panelPx 500 it returns the first value of at least 450.
     */
    override suspend fun invoke(): Int = snapshotFlow {
            ime.getBottom(density) - nav.getBottom(density)
        }.first { it >= panelPx * 9 / 10 }
}
