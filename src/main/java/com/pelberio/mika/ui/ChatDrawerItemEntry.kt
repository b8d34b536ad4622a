/*
 * Renders one drawer row: the lazy list passes an index, which picks a conversation from items and
 * hands it to ConversationEntry with the shared open and actions callbacks.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ChatDrawerItemEntry(
    private val items: List<DrawerConversation>,
    private val onOpen: (String) -> Unit,
    private val onActions: (String, String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val conversation = items[index]
    ConversationEntry(conversation, { c -> c.id?.let(onOpen) }, { c, _ -> c.id?.let { onActions(it, c.title) } })
  }
}
