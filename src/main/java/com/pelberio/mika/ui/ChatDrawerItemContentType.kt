/*
 * Maps a lazy-list index to the content type of the drawer conversation at that index.
 */
package com.pelberio.mika.ui

private class ChatDrawerItemContentType(
    private val contentType: (DrawerConversation) -> Any?,
    private val items: List<DrawerConversation>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
