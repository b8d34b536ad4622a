package com.pelberio.mika.ui

import androidx.compose.runtime.Composable

import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Route count and chevron for the routes row. */
@Composable
internal fun MemoryRoutesRowMA(count: Int) {
    // The count selects a plural form, so 0, 1 and many can differ.
    RowValue(trPlural(com.pelberio.mika.R.plurals.settings_count_routes, count))
    RowChevron()
}
