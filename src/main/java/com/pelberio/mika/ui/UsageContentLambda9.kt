/*
 * Draws the provider filter chips and, below them, the model ranking for a usage report. Chips
 * call onSelect with null or a provider id. The rows come from UsageCopy.modelRanking for the
 * current pick, so a new pick from the caller changes both the chip highlight and the ranked
 * models.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.usage.UsageReport
import com.pelberio.mika.ui.theme.MikaColors

// 上面一排可横滑的筛选 chip（全部 + 按 order 排的 provider），下面是各 model 按 token 的排行。
internal class UsageContentLambda9(
    private val report: UsageReport,
    private val pick: String?,
    private val onSelect: (String?) -> Unit,
    private val colors: MikaColors
) {
    @Composable
    operator fun invoke() {
        // The chip row scrolls sideways with its own remembered scroll state, so a long provider
        // list stays on one line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(top = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This chip is selected only when pick is null, and tapping it always clears the
            // filter.
            com.pelberio.mika.ui.UsageChip(
                label = com.pelberio.mika.ui.UsageCopy.ALL,
                selected = pick == null,
                onClick = { onSelect(null) },
                testTag = "usage-chip-all"
            )
            // Chips follow each provider's order value, while the provider rank rows keep
            // report.providers as given.
            for (usage in report.providers.sortedBy { it.order }) {
                // Unlike the rank rows, tapping an already selected chip sends its id again rather
                // than clearing it.
                com.pelberio.mika.ui.UsageChip(
                    label = usage.name,
                    selected = pick == usage.id,
                    onClick = { onSelect(usage.id) },
                    deleted = usage.deleted,
                    testTag = "usage-chip-${usage.id}"
                )
            }
        }
        // 条长按 token 相对最多的 model 算；没有 model 时按 1 算。
        val models = com.pelberio.mika.ui.UsageCopy.modelRanking(report, pick)
        // A maximum of 0 is raised to 1L, so every fraction comes out as 0.
        val maxModelTokens = models.maxOfOrNull { it.model.totals.tokens }
            ?.coerceAtLeast(1L) ?: 1L
        for (rank in models) {
            // For example, 250 of 1000 tokens gives a bar fraction of 0.25.
            val fraction = rank.model.totals.tokens.toFloat() / maxModelTokens
            // Model rows are never marked deleted and pass no dimmed, selected or onClick. Their
            // colour comes from the owning provider, so a model matches its provider's series.
            com.pelberio.mika.ui.RankRow(
                name = rank.model.model,
                isModel = true,
                deleted = false,
                color = com.pelberio.mika.ui.seriesColor(colors, rank.provider),
                fraction = fraction,
                share = rank.share,
                testTag = "usage-rank-model-${rank.provider.id}-${rank.model.model}",
                tokens = rank.model.totals.tokens
            )
        }
    }
}
