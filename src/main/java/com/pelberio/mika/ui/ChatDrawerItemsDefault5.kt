package com.pelberio.mika.ui

// Default content type: every item gets null.
object ChatDrawerItemsDefault5 : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
