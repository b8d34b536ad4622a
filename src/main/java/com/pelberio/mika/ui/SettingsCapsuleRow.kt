/*
 * Fills a row's trailing slot with the capsule mode's label from CapsuleSettingsCopy.label, then a
 * chevron. The capsule row in SettingsRowsGroup draws the same pair inline.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

class SettingsCapsuleRow(private val capsuleMode: CapsuleMode) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int,
    ){
        RowValue(
            CapsuleSettingsCopy.label(capsuleMode)
        )
        RowChevron()
    }
}
