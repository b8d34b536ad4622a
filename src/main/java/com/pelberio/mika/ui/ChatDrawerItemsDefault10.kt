package com.pelberio.mika.ui

// Maps an item index to the key of that item.
class ChatDrawerItemsDefault10(
    private val key: (DrawerConversation) -> Any,
    private val items: List<DrawerConversation>,
) : (Int) -> Any {

    /**
     * index must be below items.size; the key comes from the element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
