package com.pelberio.mika.ui

// Maps an item index to the key of that item.
class ChatDrawerItemsDefault2(
    private val key: (DrawerConversation) -> Any,
    private val items: List<DrawerConversation>,
) : (Int) -> Any {

    /**
     * An index outside items throws; the key is computed from the element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
