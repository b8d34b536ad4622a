/*
 * Fills a row's trailing slot with the main model name, then a chevron. When mainModel is null,
 * the settings_not_set string appears instead, mirroring the model row's trailing content in
 * SettingsRowsGroup.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

class SettingsModelRow(private val mainModel: String?) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int,
    ){
        RowValue(
            mainModel ?: androidx.compose.ui.res.stringResource(
                                    com.pelberio.mika.R.string.settings_not_set
                                ))
        RowChevron()
    }
}
