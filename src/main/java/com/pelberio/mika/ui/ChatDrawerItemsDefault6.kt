package com.pelberio.mika.ui

// Maps an item index to the key of that item.
class ChatDrawerItemsDefault6(
    private val key: (DrawerConversation) -> Any,
    private val items: List<DrawerConversation>,
) : (Int) -> Any {

    /**
     * The key is derived from items[index], so index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
