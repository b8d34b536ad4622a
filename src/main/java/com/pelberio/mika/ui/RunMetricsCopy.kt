package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunStats
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import java.util.Locale

/** Texts of a run's metrics summary and of the run statistics page; getters, so they follow the language. */
object RunMetricsCopy {
    val STATS_TITLE: String get() = tr(R.string.metrics_stats_title)
    val STATS_EMPTY: String get() = tr(R.string.metrics_stats_empty)
    val STATS_NOTE: String get() = tr(R.string.metrics_stats_note)
    val COPY: String get() = tr(R.string.metrics_copy)
    val SHARE: String get() = tr(R.string.metrics_share)
    val EXPORT_FAILED: String get() = tr(R.string.metrics_export_failed)

    /** The ranges the page offers: the last 10 runs, the last 50, all. */
    val RANGES: List<Int?> = listOf(10, 50, null)
    val RANGE_LABELS: List<String> get() = listOf(tr(R.string.metrics_range_last, 10), tr(R.string.metrics_range_last, 50), tr(R.string.metrics_range_all))

    fun copied(count: Int): String = trPlural(R.plurals.metrics_copied, count)

    fun summaryLine(m: RunMetrics): String = listOf(
        seconds(m.durationMs), trPlural(R.plurals.chat_steps_n, m.steps), trPlural(R.plurals.times, m.modelCalls),
    ).joinToString(" · ")

    fun breakdown(m: RunMetrics): List<Pair<String, String>> = listOf(
        tr(R.string.metrics_model_time) to seconds(m.modelMs),
        tr(R.string.metrics_other_time) to seconds((m.durationMs - m.modelMs).coerceAtLeast(0)),
        tr(R.string.metrics_tokens) to tokens(m.inputTokens, m.cachedTokens, m.outputTokens),
    )

    fun statsRows(s: RunStats): List<Pair<String, String>> = listOf(
        tr(R.string.metrics_runs) to s.runs.toString(),
        tr(R.string.metrics_succeeded) to "${s.succeeded} / ${s.runs}",
        tr(R.string.metrics_avg_duration) to seconds(s.durationMs / s.runs),
        tr(R.string.metrics_avg_steps) to String.format(Locale.US, "%.1f", s.steps.toDouble() / s.runs),
        tr(R.string.metrics_model_calls) to s.modelCalls.toString(),
        tr(R.string.metrics_tokens) to tokens(s.inputTokens, s.cachedTokens, s.outputTokens),
    )

    fun splitRows(s: RunStats): List<Pair<String, String>> = listOf(
        tr(R.string.metrics_model_time) to seconds(s.modelMs),
        tr(R.string.metrics_other_time) to seconds(s.otherMs),
    )

    private fun seconds(ms: Long) = String.format(Locale.US, "%.1f s", ms / 1000.0)

    private fun tokens(input: Long, cached: Long, output: Long) = tr(R.string.metrics_tokens_value, input, cached, output)
}
