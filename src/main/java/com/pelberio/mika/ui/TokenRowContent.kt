/*
 * Shows a shortened token with copy and regenerate actions beneath it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.TokenRowContent(
    ui: ComputerAccessUi,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
) {
    // For example, abcdef0123456789wxyz becomes abcdef…wxyz, with the middle characters hidden.
    ListRow(
        icon = MikaIcons.key,
        // Shortened token preview; "…" alone while there is no token.
        title = ui.token
            ?.let { "${it.take(6)}…${it.takeLast(4)}" }
            ?: "…",
        faint = true
    )
    // The actions sit in a separate RowActions below the row rather than in its trailing slot.
    RowActions(
        content = { TokenActionsContent(ui, onCopy, onRegenerate) }
    )
}
