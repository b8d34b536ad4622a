/*
 * Fills a row's trailing slot with the languageLabel text for the stored language, then a chevron.
 * This matches the trailing content of the language row in SettingsRowsGroup.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

class SettingsLanguageRow(private val language: AppLanguage) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int,
    ){
        RowValue(
            languageLabel(language))
        RowChevron()
    }
}
