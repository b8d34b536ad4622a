/*
 * Holds a usage report, an optional provider id and a date, and draws TrendChart from them each
 * time it is invoked.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.usage.UsageReport
import java.time.LocalDate

// 趋势图区块的内容。
internal class UsageContentLambda5(
    private val report: UsageReport,
    private val pick: String?,
    private val today: LocalDate
) {
    @Composable
    operator fun invoke() {
        com.pelberio.mika.ui.TrendChart(
            report = report,
            selectedProviderId = pick,
            today = today
        )
    }
}
