/*
 * Turns each string the flow emits into a revision bump, for example 0 to 1, ignoring the string
 * itself.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

private class ChatWithDrawerRevisionCollector<T>(
    private val revision: MutableIntState,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    revision.intValue = revision.intValue + 1
  }
}
