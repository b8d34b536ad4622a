/*
 * Turns a key function of index and model into one that takes only an index.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.ModelOption

private class AllModelsIndexedKey(
    private val key: (Int, ModelOption) -> Any,
    private val items: List<ModelOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
