/*
 * Keeps a report, a preset, a date, a reset label and four callbacks, and hands them straight to
 * UsageContent on each invoke.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.usage.UsageReport
import java.time.LocalDate

// 重组时用同一组参数再画一次 UsageContent。
class UsageScreenLambda3(
    private val report: UsageReport,
    private val preset: UsagePreset,
    private val date: LocalDate,
    private val label: String,
    private val onPick: (String) -> Unit,
    private val onClear: () -> Unit,
    private val onPick2: (String) -> Unit,
    private val onClear2: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // date becomes today and label becomes nextResetLabel. onPick and onClear drive the
        // provider filter, while onPick2 and onClear2 drive the model filter, so swapping them
        // would cross the two filters.
        com.pelberio.mika.ui.UsageContent(
            report = report,
            preset = preset,
            today = date,
            nextResetLabel = label,
            onPickProvider = onPick,
            onClearProvider = onClear,
            onPickModel = onPick2,
            onClearModel = onClear2
        )
    }
}
