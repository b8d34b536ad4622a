package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.usage.ModelUsage
import com.pelberio.mika.core.usage.ProviderUsage
import com.pelberio.mika.core.usage.UsageReport
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale

/** Copy and figures of the usage page. */
object UsageCopy {
    val TITLE: String get() = tr(R.string.usage_title)
    val ALL: String get() = tr(R.string.usage_all)
    val EMPTY: String get() = tr(R.string.usage_empty)
    val PROVIDERS: String get() = tr(R.string.models_providers)
    val MODELS: String get() = tr(R.string.models_models)
    val TREND: String get() = tr(R.string.usage_trend)

    /** One model in the ranking, with its provider and its share of the ranked tokens. */
    data class ModelRank(val model: ModelUsage, val provider: ProviderUsage, val share: Double)

    fun presetLabel(p: UsagePreset): String = tr(
        when (p) {
            UsagePreset.Day -> R.string.usage_today
            UsagePreset.Week -> R.string.usage_week
            UsagePreset.Month -> R.string.usage_month
        },
    )

    fun providerName(usage: ProviderUsage): String = usage.name

    fun deleted(name: String): String = tr(R.string.usage_deleted, name)

    /** "12.3K tokens · 40%". */
    fun tokensLine(tokens: Long, share: Double): String =
        tr(R.string.usage_tokens, tokens(tokens), String.format(uiLocale(), "%.0f%%", share * 100))

    /** Models of the provider [pick], or of all providers, most tokens first. */
    fun modelRanking(report: UsageReport, pick: String?): List<ModelRank> {
        val models = report.providers.filter { pick == null || it.id == pick }
            .flatMap { p -> p.models.map { it to p } }
            .sortedByDescending { it.first.totals.tokens }
        val total = models.sumOf { it.first.totals.tokens }
        return models.map { (m, p) -> ModelRank(m, p, if (total == 0L) 0.0 else m.totals.tokens.toDouble() / total) }
    }

    /** A token count in short form: 950, 12.3K, 1.2M. */
    fun tokens(n: Long): String = when {
        n >= 999_950 -> String.format(uiLocale(), "%.1fM", n / 1_000_000.0)
        n >= 1_000 -> String.format(uiLocale(), "%.1fK", n / 1_000.0)
        else -> n.toString()
    }
}
