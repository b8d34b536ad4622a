/*
 * Shows a provider's delete action as one centered list row whose click only raises a flag owned
 * by the caller, so nothing is deleted here.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

// 危险行：以 bad 色调显示，点击时将 confirmDelete 置为 true。
@Composable
internal fun ProviderDeleteRow(colors: MikaColors, confirmDelete: MutableState<Boolean>) {
    // Setting the flag while it is already true changes nothing, so repeated taps have no further
    // effect.
    ListRow(
        icon = MikaIcons.trash,
        title = ModelsCopy.DELETE,
        centered = true,
        titleColor = colors.bad,
        tone = TileTone.Bad,
        onClick = { confirmDelete.value = true },
    )
}
