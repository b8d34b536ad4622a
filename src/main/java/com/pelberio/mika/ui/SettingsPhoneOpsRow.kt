/*
 * Fills a row's trailing slot with PhoneOpsPill for the given system status and a chevron, as the
 * phone-ops row in SettingsRowsGroup does inline.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.RowChevron

class SettingsPhoneOpsRow(private val status: SystemStatus) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int,
    ){
        PhoneOpsPill(status)
        RowChevron()
    }
}
