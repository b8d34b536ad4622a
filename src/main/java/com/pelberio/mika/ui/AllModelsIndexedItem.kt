/*
 * Draws one row of the full model list as a full-width surface box, clipped to a shape chosen from
 * the row's position. Inside it sits a model row marked with the roles that the setup state gives
 * this provider's model.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.theme.MikaColors

@Composable
internal fun AllModelsRow(
    shown: List<ModelOption>,
    index: Int,
    option: ModelOption,
    colors: MikaColors,
    ui: ModelSetupUi,
    provider: Provider,
    using: ModelOption?,
    onUse: () -> Unit,
) {
    val i = index
    val first = i == 0
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape(i, shown.size))
            .background(colors.surface),
    ) {
        val roles = ui.rolesOf(provider.id, option.id)
        ModelRow(
            option = option,
            roles = roles,
            isFirst = first,
            onClick = onUse,
        )
    }
}
