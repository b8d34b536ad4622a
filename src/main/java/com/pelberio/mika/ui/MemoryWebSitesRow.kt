package com.pelberio.mika.ui

import androidx.compose.runtime.Composable

import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Site count and chevron for the web logins row. */
@Composable
internal fun MemoryWebSitesRowMA(count: Int) {
    // Plural resources choose the wording by count, so 1 and 5 may read differently.
    RowValue(trPlural(com.pelberio.mika.R.plurals.settings_count_sites, count))
    RowChevron()
}
