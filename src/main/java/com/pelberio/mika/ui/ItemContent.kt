/*
 * Draws one attachment grid cell by index. It casts the item to PendingAttachment and passes
 * RecentCell the AttachTray.order result for that attachment's uri.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class ItemContent(
    private val items: List<Any?>,
    private val selected: List<Any?>,
    private val onToggle: (PendingAttachment) -> Unit
) {
    @Composable
    operator fun invoke(it: LazyGridItemScope, i: Int) {
        val attachment = items[i] as PendingAttachment
        val pos = AttachTray.order(selected, attachment.uri)
        // The click lambda toggles this cell's attachment.
        RecentCell(
            attachment,
            pos,
            { onToggle(attachment) }
        )
    }
}
