/*
 * Jumps a followed list to its last item on each emitted count pair.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ThreadListScrollCollector(
    private val state: LazyListState,
    private val following: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val count = value.first
        // Skips while the user is scrolling and on empty lists, where count - 1 would be -1.
        if (following.value && !state.isScrollInProgress && count > 0) {
            state.scrollToItem(count - 1, 1000000)
        }
    }
}
