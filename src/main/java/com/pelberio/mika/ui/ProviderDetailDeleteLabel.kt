package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.theme.MikaColors

/** The label of the button that confirms deleting a provider. */
internal class ProviderDetailDeleteLabel(private val colors: MikaColors) {
    @Composable
    fun RowScope.Content() {
        // The label uses the bad colour, the same one the failure notes use.
        Text(ModelsCopy.DELETE_CONFIRM, color = colors.bad)
    }
}
