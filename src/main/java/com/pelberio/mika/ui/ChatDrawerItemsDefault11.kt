package com.pelberio.mika.ui

// Maps an item index to the content type of that item.
class ChatDrawerItemsDefault11(
    private val contentType: (DrawerConversation) -> Any?,
    private val items: List<DrawerConversation>,
) : (Int) -> Any? {

    /**
     * index must be below items.size; contentType may return null for any element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
