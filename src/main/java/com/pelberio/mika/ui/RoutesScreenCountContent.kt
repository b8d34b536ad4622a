/*
 * Builds the saved-routes row and passes count and the confirmClear flag through to
 * RoutesScreenClearContent in the row's trailing slot.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** The saved-routes row: the count, or a loading note until it is known. */
@Composable
internal fun ColumnScope.RoutesScreenCountContent(
    count: Int?,
    confirmClear: MutableState<Boolean>,
) {
    // Only null falls back to the loading string. A count of 0 is still formatted by trPlural, so
    // an empty list gets its own plural text.
    ListRow(
        icon = MikaIcons.route,
        title = stringResource(R.string.routes_saved),
        subtitle = count?.let { trPlural(R.plurals.routes_count, it) }
            ?: stringResource(R.string.loading),
        showChevron = true,
        trailing = { RoutesScreenClearContent(count, confirmClear) },
    )
}
