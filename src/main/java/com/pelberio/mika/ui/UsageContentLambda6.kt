/*
 * Draws a column of provider rank rows from a usage report. Invoking it reads the current pick,
 * and clicks go out through onSelect, so the caller owns the selection and passes it back in.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.usage.UsageReport
import com.pelberio.mika.ui.theme.MikaColors

// 每个 provider 一行：条长按 token 相对最多的那个算；点一行切换筛选，再点同一行取消。
internal class UsageContentLambda6(
    private val report: UsageReport,
    private val colors: MikaColors,
    private val pick: String?,
    private val onSelect: (String?) -> Unit
) {
    @Composable
    operator fun invoke() {
        // coerceAtLeast(1) keeps the division below from going by zero when every provider has
        // zero tokens.
        val maxTokens = report.providers.maxOf { it.totals.tokens }.coerceAtLeast(1)
        Column(
            modifier = Modifier.padding(top = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (usage in report.providers) {
                // For example, 300 tokens against a maximum of 1200 gives 0.25. When all totals
                // are zero, the maximum is 1 and every bar is 0.
                val fraction = usage.totals.tokens.toFloat() / maxTokens
                // With no pick, every row is plain. With a pick, only the matching row is selected
                // and all the others are dimmed.
                com.pelberio.mika.ui.RankRow(
                    name = com.pelberio.mika.ui.UsageCopy.providerName(usage),
                    isModel = false,
                    deleted = usage.deleted,
                    color = com.pelberio.mika.ui.seriesColor(colors, usage),
                    fraction = fraction,
                    share = usage.share,
                    dimmed = pick != null && pick != usage.id,
                    selected = pick == usage.id,
                    onClick = { onSelect(if (pick == usage.id) null else usage.id) },
                    testTag = "usage-rank-provider-${usage.id}",
                    tokens = usage.totals.tokens
                )
            }
        }
    }
}
