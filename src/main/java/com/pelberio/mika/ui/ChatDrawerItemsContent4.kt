/*
 * Draws the conversation at a given index as a ConversationEntry wired to the held callbacks.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

// Renders the conversation at the given index.
class ChatDrawerItemsContent4(
    private val items: List<DrawerConversation>,
    private val onOpen: (DrawerConversation) -> Unit,
    private val onActions: (DrawerConversation, Rect) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index has to come from this same items list, or the lookup throws
        // IndexOutOfBoundsException.
        ConversationEntry(items[index], onOpen, onActions)
    }
}
