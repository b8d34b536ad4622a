/*
 * Same scroll-tracking rule as for steps, but the shared following flag tracks whether the list is
 * at its bottom.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ThreadListFollowCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val following: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (isScrolling, atBottom) = value
        // Idle samples after the first one leave following as it was.
        if (isScrolling || wasScrolling.element) {
            following.value = atBottom
        }
        wasScrolling.element = isScrolling
    }
}
