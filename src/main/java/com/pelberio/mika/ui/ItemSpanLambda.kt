/*
 * Adapts a per-item span function to the index-based span signature. It reads items[i] and passes
 * the same span scope through.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) :
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        val item = items[i]
        return span(scope, item)
    }
}
