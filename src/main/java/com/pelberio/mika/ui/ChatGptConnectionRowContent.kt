/*
 * Picks the ChatGPT connection row's value and tone from the sign-in flag, then from the model
 * listing state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** Status value of the OpenAI/ChatGPT connection row in provider detail. */
@Composable
internal fun RowScope.ChatGptConnectionRowContent(
    signedIn: Boolean,
    listState: ListState,
) {
    // Branch order matters: the signed-out warning wins even while a listing is Running or has
    // Failed.
    when {
        !signedIn -> RowValue(ModelsCopy.CHATGPT_SIGNED_OUT, ValueTone.Warn)
        listState == ListState.Running -> RowValue(ModelsCopy.LISTING)
        listState is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
        else -> RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
    }
}
