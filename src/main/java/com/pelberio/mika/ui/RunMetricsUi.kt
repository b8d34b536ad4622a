/*
 * Shows run metrics in Compose: a tappable summary for one run that expands into a breakdown, and
 * a full stats page. RunStatsScreen loads every stored record off the main thread and slices it to
 * the selected range. It aggregates that slice into RunStats and hands plain values and callbacks
 * to RunStatsContent, which only renders. Copy and share both export the same sliced list through
 * RunMetricsStore.export, to the clipboard or a share chooser, and report failure with a toast
 * instead of throwing.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunMetricsStore
import com.pelberio.mika.core.record.RunStats
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 单次运行的摘要标签：一句话 + 点击后可展开的分项。
 */
@Composable
fun RunMetricsSummary(metrics: RunMetrics) {
    val c = MikaTheme.colors
    // 展开态在配置变更中存活
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The whole column is the click target that toggles expanded; the label below switches between
    // the collapse text and the prompt to see where time went.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { expanded = !expanded }
            .testTag("run-metrics-summary")
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(RunMetricsCopy.summaryLine(metrics), style = MikaType.caption, color = c.ink2)
        Text(
            if (expanded) tr(R.string.collapse) else tr(R.string.metrics_where_time),
            style = MikaType.hint,
            color = c.accent,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // Breakdown rows are emitted after the Column, as siblings in the caller's layout, in the
    // order breakdown returns them.
    if (expanded) {
        for ((label, value) in RunMetricsCopy.breakdown(metrics)) {
            ListRow(title = label) { RowValue(value) }
        }
    }
}

/**
 * 运行统计整页：按所选区间汇总，并可复制 / 分享当前区间的导出内容。
 */
@Composable
fun RunStatsScreen(store: RunMetricsStore, onBack: () -> Unit) {
    // The context is captured here because the copy and share callbacks need it for the clipboard,
    // toasts and startActivity.
    val ctx = LocalContext.current
    // 区间 index
    var range by rememberSaveable { mutableIntStateOf(1) }
    // null = 加载中
    val all by produceState<List<RunMetrics>?>(null, store) {
        // store.all() runs on the IO dispatcher, and produceState restarts if store changes. Until
        // it returns, all stays null, which means loading.
        value = withContext(Dispatchers.IO) { store.all() }
    }
    // This is recomputed only when the records or the range index change. For example, if
    // RANGES[range] is 10 and there are 25 records, takeLast keeps the final 10; with 4 records,
    // all 4 are kept.
    val sliced = remember(all, range) {
        // Loading propagates as a null slice, so stats is also null and the copy and share
        // callbacks do nothing.
        val list = all ?: return@remember null
        val n = RunMetricsCopy.RANGES[range] // null = 全部，不截取
        if (n != null) list.takeLast(n) else list
    }
    // An empty slice becomes null stats, so RunStats.of is never called with an empty list and the
    // content shows its empty note instead.
    val stats = remember(sliced) { sliced?.takeIf { it.isNotEmpty() }?.let(RunStats::of) }
    // loaded separates still loading, where nothing appears below the selector, from loaded but
    // empty.
    RunStatsContent(
        stats = stats,
        range = range,
        onRange = { range = it },
        // 仅在用户手动 复制/分享 时触发；始终按当前区间导出
        onCopy = { sliced?.let { copyJson(ctx, it) } },
        onShare = { sliced?.let { shareJson(ctx, it) } },
        onBack = onBack,
        loaded = all != null,
    )
}

/** 纯渲染。 */
@Composable
fun RunStatsContent(
    stats: RunStats?,
    range: Int,
    onRange: (Int) -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    /** 历史读取完成前为 false，此时不显示空提示。 */
    loaded: Boolean = true,
) {
    PageScaffold(title = RunMetricsCopy.STATS_TITLE, onBack = onBack) {
        // The selected index flows back through onRange and is used as an index into RANGES, so
        // labels, tags and RANGES share positions. A null range entry yields the tag suffix "all".
        SegmentedControl(
            options = RunMetricsCopy.RANGE_LABELS,
            selectedIndex = range,
            onSelect = onRange,
            testTags = RunMetricsCopy.RANGES.map { "run-stats-range-${it ?: "all"}" },
        )
        // While loading, only the selector is drawn, so the empty note does not flash before the
        // data arrives.
        if (!loaded) return@PageScaffold
        if (stats == null) {
            EmptyNote(RunMetricsCopy.STATS_EMPTY, Modifier.padding(top = 48.dp))
            return@PageScaffold
        }
        GroupLabel(tr(R.string.metrics_overview))
        GroupCard {
            // first is true only for index 0, marking the first row of each card.
            RunMetricsCopy.statsRows(stats).forEachIndexed { i, row ->
                ListRow(title = row.first, first = i == 0) { RowValue(row.second) }
            }
        }
        GroupLabel(tr(R.string.metrics_time_split))
        GroupCard {
            RunMetricsCopy.splitRows(stats).forEachIndexed { i, row ->
                ListRow(title = row.first, first = i == 0) { RowValue(row.second) }
            }
        }
        GroupLabel(tr(R.string.metrics_export))
        GroupCard {
            // The plural is chosen by stats.runs, the number of runs in the current range.
            ListRow(
                title = trPlural(R.plurals.metrics_summary_of, stats.runs),
                subtitle = tr(R.string.metrics_summary_sub),
                first = true,
            )
            RowActions {
                MikaButton(RunMetricsCopy.COPY, onCopy, size = ButtonSize.Small,
                    modifier = Modifier.testTag("run-stats-copy"))
                MikaButton(RunMetricsCopy.SHARE, onShare, kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    modifier = Modifier.testTag("run-stats-share"))
            }
        }
        FooterNote(RunMetricsCopy.STATS_NOTE)
    }
}

/**
 * 吞掉异常：导出失败时只提示，不让 app 崩溃。
 */
private fun copyJson(ctx: Context, list: List<RunMetrics>) {
    // 写剪贴板失败时只告知结果
    val ok = runCatching {
        (ctx.getSystemService(ClipboardManager::class.java))
            .setPrimaryClip(ClipData.newPlainText(RunMetricsCopy.STATS_TITLE, RunMetricsStore.export(list)))
    }.isSuccess
    // Copy always shows a toast; on success it includes list.size, the number of exported records.
    Toast.makeText(
        ctx,
        if (ok) RunMetricsCopy.copied(list.size) else RunMetricsCopy.EXPORT_FAILED,
        Toast.LENGTH_SHORT,
    ).show()
}

private fun shareJson(ctx: Context, list: List<RunMetrics>) {
    // Any exception thrown while building the intent or starting the chooser is caught here rather
    // than crashing the app.
    runCatching {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, RunMetricsStore.export(list))
        ctx.startActivity(Intent.createChooser(send, RunMetricsCopy.STATS_TITLE))
    }.onFailure {
        // Only a failure shows a toast here, whereas copy shows one in both cases.
        Toast.makeText(ctx, RunMetricsCopy.EXPORT_FAILED, Toast.LENGTH_SHORT).show()
    }
}
