/*
 * Feeds keyboard heights into a shared int state; this collector only raises it.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

// Keeps the largest keyboard height seen so far.
internal class KeyboardPxCollector(
    private val keyboardPxDelegate: MutableIntState,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        value!!.also {
            // For example, with 300 stored, 250 is ignored and 320 replaces it.
            if (it > keyboardPxDelegate.intValue) keyboardPxDelegate.intValue = it
        }
    }
}
