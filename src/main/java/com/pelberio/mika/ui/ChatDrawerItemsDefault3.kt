package com.pelberio.mika.ui

// Maps an item index to the content type of that item.
class ChatDrawerItemsDefault3(
    private val contentType: (DrawerConversation) -> Any?,
    private val items: List<DrawerConversation>,
) : (Int) -> Any? {

    /**
     * index must lie within items; a null result from contentType is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
