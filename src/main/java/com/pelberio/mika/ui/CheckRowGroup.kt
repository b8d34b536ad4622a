/*
 * Draws the update-check row and the changelog row; taps only set the shared sheet state or call
 * onCheck. The check row's trailing value comes from AboutCopy.checkValue, and its subtitle
 * switches once an update is known.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * 更新检查分组的两行：「检查更新」(逐态尾挂 [TrailingValue]+chevron) + 「更新日志」。
 * 点动作:有更新→进更新页;非检查中→记 waitingRound 并手动检查;检查中→no-op。
 */
@Composable
internal fun ColumnScope.CheckRowGroup(
    update: UpdateState,
    sheet: MutableState<AboutSheet>,
    onCheck: () -> Unit,
    waitingRound: MutableIntState,
) {
    val checkValue = AboutCopy.checkValue(update)
    ListRow(
        icon = MikaIcons.refresh,
        title = AboutCopy.CHECK,
        subtitle = if (update.hasUpdate) AboutCopy.CHECK_SUB_NEW else AboutCopy.CHECK_SUB,
        showDivider = true,
        onClick = {
            when {
                // A known update wins: the tap opens the update sheet instead of checking again.
                update.hasUpdate -> sheet.value = AboutSheet.Update
                // manualRounds is copied before onCheck runs, so waitingRound holds the count as
                // of the tap; during a check with no update the when has no else, so the tap does
                // nothing.
                update.status != CheckStatus.Checking -> { waitingRound.intValue = update.manualRounds; onCheck() }
            }
        },
        trailing = { TrailingValue(checkValue); RowChevron() },
    )
    ListRow(
        icon = MikaIcons.lines,
        title = AboutCopy.CHANGELOG,
        subtitle = AboutCopy.CHANGELOG_SUB,
        onClick = { sheet.value = AboutSheet.Changelog },
        trailing = { RowChevron() },
    )
}
