/*
 * Shows a pluralized total-steps label for the timeline.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.GroupLabel

/** 「合计 N 步」小标题。 */
private class TotalStepsItem(private val ui: TimelineUi) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The cast throws unless ui is TimelineUi.Ready; with 12 steps the label uses the plural
        // form for 12.
        val count = (ui as TimelineUi.Ready).steps.size
        GroupLabel(text = trPlural(R.plurals.timeline_total_steps, count))
    }
}
