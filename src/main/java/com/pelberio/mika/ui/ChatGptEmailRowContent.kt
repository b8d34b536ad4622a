package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue

/** Account e-mail value in the ChatGPT connection details. */
@Composable
internal fun RowScope.ChatGptEmailRowContent(email: String) {
    // Shown as given, in the default tone, since the address is not a status.
    RowValue(email)
}
