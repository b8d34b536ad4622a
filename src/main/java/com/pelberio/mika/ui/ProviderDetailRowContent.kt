/*
 * Picks the connection row's value and tone for key and CLI providers from the model listing state
 * alone.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** Status value of the provider connection row for key/CLI providers. */
@Composable
internal fun RowScope.ProviderDetailRowContent(listState: ListState) {
    // Any state other than Running or Failed reads as connected, and there is no sign-in check
    // here.
    when (listState) {
        ListState.Running -> RowValue(ModelsCopy.LISTING)
        is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
        else -> RowValue(ModelsCopy.CONNECTED, ValueTone.Ok)
    }
}
