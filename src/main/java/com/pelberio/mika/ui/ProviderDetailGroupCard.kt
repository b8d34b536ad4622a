/*
 * Renders one provider's detail rows for status, kind, shortened base URL and API key, one after
 * another into the caller's container; only the key row reacts to taps, by raising the caller's
 * changingKey flag.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

@Composable
internal fun ProviderDetailGroupCard(
    state: ListState?,
    provider: Provider,
    changingKey: MutableState<Boolean>,
    ui: ModelSetupUi,
) {
    ListRow(
        icon = null,
        title = ModelsCopy.STATUS,
        centered = true,
        trailing = {
            state?.let {
                // A null state leaves the status row with its title but an empty trailing slot.
                ProviderDetailRowContent(it)
            }
        },
    )
    ListRow(
        icon = null,
        title = ModelsCopy.KIND,
        trailing = {
            RowValue(ModelsCopy.kindLabel(provider.kind))
        },
    )
    ListRow(
        icon = null,
        title = ModelsCopy.BASE_URL,
        trailing = {
            RowValue(ModelsCopy.shortUrl(provider.baseUrl))
        },
    )
    // Whether a key is shown as saved depends on provider.id being in ui.keyedIds.
    ListRow(
        icon = null,
        title = "API Key",
        onClick = { changingKey.value = true },
        trailing = {
            RowValue(if (provider.id in ui.keyedIds) ModelsCopy.KEY_SAVED else ModelsCopy.KEY_NONE)
            RowValue(ModelsCopy.CHANGE, tone = ValueTone.Link)
        },
    )
}
