/*
 * Tracks scrolling and at-top samples to keep a shared following flag in step with the list's top.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Follow while scrolling, and on the first sample after scrolling stops. */
internal class StepsFollowCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val following: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (isScrolling, atTop) = value
        // Example: (true,false) clears following, then (false,true) sets it, and a further
        // (false,false) leaves it set.
        if (isScrolling || wasScrolling.element) {
            following.value = atTop
        }
        wasScrolling.element = isScrolling
    }
}
