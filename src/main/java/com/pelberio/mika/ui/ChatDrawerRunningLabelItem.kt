/*
 * Draws a RunningLabel list row, passing onScreens straight through as its callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item showing the running label.
internal class ChatDrawerRunningLabelItem(private val onScreens: () -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RunningLabel(onScreens)
    }
}
