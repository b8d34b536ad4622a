/*
 * Builds one radio row for each OperatingPace entry, checks the row equal to the current pace, and
 * reports a tapped pace through onOperatingPace.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun DuringWorkPaceRows(
    pace: OperatingPace,
    onOperatingPace: (OperatingPace) -> Unit,
) {
    // Each click lambda is remembered per pace and callback, so rows keep a stable handler across
    // recompositions. Tapping the pace that is already selected still calls the callback.
    OperatingPace.entries.forEachIndexed { index, p ->
        RadioRow(
            label = paceLabel(p),
            selected = p == pace,
            onClick = remember(onOperatingPace, p) { { onOperatingPace(p) } },
            detail = paceDetail(p),
            first = index == 0,
        )
    }
}
