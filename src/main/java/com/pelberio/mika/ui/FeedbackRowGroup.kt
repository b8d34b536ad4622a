/*
 * Draws one row that opens the feedback sheet by writing the shared sheet state; the row starts no
 * other action itself.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/** 反馈分组的单独一行「我要反馈」(→Feedback sheet) */
@Composable
internal fun ColumnScope.FeedbackRowGroup(sheet: MutableState<AboutSheet>) {
    // Writing AboutSheet.Feedback replaces whichever sheet kind was selected before.
    ListRow(
        icon = MikaIcons.bug,
        title = AboutCopy.FEEDBACK,
        subtitle = AboutCopy.FEEDBACK_SUB,
        showDivider = true,
        onClick = { sheet.value = AboutSheet.Feedback },
        trailing = { RowChevron() },
    )
}
