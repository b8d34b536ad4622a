package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Updates tail-following only while the list is scrolling or has just stopped.
internal class FollowTailCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val followingTailDelegate: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) = value.let { (scrolling, atTail) ->
            if (scrolling || wasScrolling.element) followingTailDelegate.value = atTail
            wasScrolling.element = scrolling
        }
}
