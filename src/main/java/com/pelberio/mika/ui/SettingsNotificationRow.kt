/*
 * Fills a row's trailing slot with a notification summary text in the given ValueTone, then a
 * chevron. The caller computes both values, as SettingsRowsGroup does with
 * StatusCopy.notificationSummary.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

class SettingsNotificationRow(private val notifText: String, private val notifTone: ValueTone) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int,
    ){
        RowValue(notifText, notifTone)
        RowChevron()
    }
}
