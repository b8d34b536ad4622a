/*
 * Draws one row of a step list in reverse order, so the newest step comes first as the current
 * one, with an optional tag chip beside its text.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.StepItem
import com.pelberio.mika.ui.components.StepState
import com.pelberio.mika.ui.theme.MikaColors

/**
 * Tags are read by the same index as steps and may be shorter.
 */
@Composable
internal fun StepListItemContent(
    steps: List<String>,
    tags: List<String?>,
    colors: MikaColors,
    index: Int,
) {
    // Reverses the row index: with three steps, row 0 shows steps[2] and row 2 shows steps[0].
    val stepIndex = steps.lastIndex - index
    // Only the first row, the newest step, is current and expanded.
    val isCurrent = index == 0
    // last marks the oldest step, the bottom row.
    StepItem(
        state = if (isCurrent) StepState.Current else StepState.Done,
        last = stepIndex == 0,
        expanded = isCurrent,
        marker = 11.dp,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // getOrNull drops the chip when no tag exists at this index; the end and top
            // padding sit outside the soft background, and the horizontal padding sits inside
            // it.
            tags.getOrNull(stepIndex)?.let { name ->
                Text(
                    text = name,
                    style = TextStyle(
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 15.sp,
                    ),
                    color = colors.accent,
                    modifier = Modifier
                        .padding(end = 5.dp, top = 3.dp)
                        .background(colors.accentSoft, RoundedCornerShape(6.dp))
                        .padding(horizontal = 5.dp),
                    maxLines = 1,
                )
            }
            // The current step gets medium weight and the darker ink; the text stops at two
            // lines with an ellipsis.
            Text(
                text = steps[stepIndex],
                style = if (isCurrent) Step.copy(fontWeight = FontWeight.Medium) else Step,
                color = if (isCurrent) colors.ink else colors.ink2,
                modifier = Modifier.padding(vertical = 2.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
