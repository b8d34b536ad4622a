package com.pelberio.mika.ui

import com.pelberio.mika.settings.ModelOption

private class AllModelsIndexedContentType(
    private val items: List<ModelOption>,
) : (Int) -> Any? {
    // Rows share no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as in the key lookup.
        items[index]
        return null
    }
}
