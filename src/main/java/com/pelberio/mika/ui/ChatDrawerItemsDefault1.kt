package com.pelberio.mika.ui

// Default content type: every item gets null.
object ChatDrawerItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
