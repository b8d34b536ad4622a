package com.pelberio.mika.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.usage.UsageReport
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The span of days the usage page reports, ending today. */
enum class UsagePreset(val days: Long) { Day(1), Week(7), Month(30) }

/** Token use by provider and model, from the [usage] ledger; [providers] names the current ones. */
@Composable
fun UsageScreen(usage: UsageLedger, providers: StateFlow<List<Provider>>, onBack: () -> Unit) {
    val current by providers.collectAsState()
    var preset by rememberSaveable { mutableStateOf(UsagePreset.Week) }
    var pickProvider by rememberSaveable { mutableStateOf<String?>(null) }
    var today by remember { mutableStateOf(LocalDate.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis().coerceAtLeast(0L) + 1L)
            today = LocalDate.now()
        }
    }
    var report by remember { mutableStateOf<UsageReport?>(null) }
    LaunchedEffect(preset, current, today) {
        report = withContext(Dispatchers.IO) {
            usage.report(today.minusDays(preset.days - 1), today, current.map { it.id to it.name })
        }
    }
    PageScaffold(UsageCopy.TITLE, onBack) {
        SegmentedControl(
            UsagePreset.entries.map(UsageCopy::presetLabel), preset.ordinal, { preset = UsagePreset.entries[it] },
            Modifier.padding(vertical = 8.dp),
        )
        report?.let { r ->
            UsageContent(r, pickProvider, today, { pickProvider = it })
        }
    }
}

/** One report: totals by provider, the trend by day, then the models of the picked provider or of all. */
@Composable
fun UsageContent(report: UsageReport, pick: String?, today: LocalDate, onPick: (String?) -> Unit) {
    val colors = MikaTheme.colors
    if (report.providers.isEmpty()) {
        UsageEmpty(UsageCopy.EMPTY)
        return
    }
    GroupLabel(UsageCopy.PROVIDERS)
    GroupCard {
        val maxTokens = report.providers.maxOf { it.totals.tokens }.coerceAtLeast(1)
        for (usage in report.providers) {
            RankRow(
                name = UsageCopy.providerName(usage),
                isModel = false,
                deleted = usage.deleted,
                color = seriesColor(colors, usage),
                fraction = usage.totals.tokens.toFloat() / maxTokens,
                share = usage.share,
                dimmed = pick != null && pick != usage.id,
                selected = pick == usage.id,
                onClick = { onPick(if (pick == usage.id) null else usage.id) },
                testTag = "usage-rank-provider-${usage.id}",
                tokens = usage.totals.tokens,
            )
        }
    }
    GroupLabel(UsageCopy.TREND)
    GroupCard { TrendChart(report, pick, today) }
    GroupLabel(UsageCopy.MODELS)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        UsageChip(UsageCopy.ALL, pick == null, { onPick(null) }, testTag = "usage-chip-all")
        for (usage in report.providers.sortedBy { it.order }) {
            UsageChip(usage.name, pick == usage.id, { onPick(usage.id) }, deleted = usage.deleted, testTag = "usage-chip-${usage.id}")
        }
    }
    GroupCard {
        val models = UsageCopy.modelRanking(report, pick)
        val maxModelTokens = models.maxOfOrNull { it.model.totals.tokens }?.coerceAtLeast(1L) ?: 1L
        for (rank in models) {
            RankRow(
                name = rank.model.model,
                isModel = true,
                deleted = false,
                color = seriesColor(colors, rank.provider),
                fraction = rank.model.totals.tokens.toFloat() / maxModelTokens,
                share = rank.share,
                testTag = "usage-rank-model-${rank.provider.id}-${rank.model.model}",
                tokens = rank.model.totals.tokens,
            )
        }
    }
}

/** A ranked row: name, a bar of [fraction] in [color], the token count and share. */
@Composable
fun RankRow(
    name: String,
    isModel: Boolean,
    deleted: Boolean,
    color: Color,
    fraction: Float,
    share: Double,
    dimmed: Boolean = false,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    testTag: String,
    tokens: Long,
) {
    val c = MikaTheme.colors
    Column(
        Modifier.fillMaxWidth().alpha(if (dimmed) 0.45f else 1f)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .background(if (selected) c.neutralSoft else Color.Transparent)
            .testTag(testTag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (deleted) UsageCopy.deleted(name) else name,
                Modifier.weight(1f), color = if (deleted) c.ink3 else c.ink, style = MikaType.body,
                fontFamily = if (isModel) FontFamily.Monospace else null, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(UsageCopy.tokensLine(tokens, share), style = MikaType.caption, color = c.ink2)
        }
        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp).background(c.fill)) {
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(color))
        }
    }
}

/** A filter chip of the model list; a deleted provider's chip is greyed. */
@Composable
fun UsageChip(label: String, selected: Boolean, onClick: () -> Unit, deleted: Boolean = false, testTag: String) {
    SelectChip(label, selected, onClick, Modifier.alpha(if (deleted) 0.6f else 1f).testTag(testTag))
}

/** Tokens by day over the report's days, stacked by provider; with [selectedProviderId] only that one. */
@Composable
fun TrendChart(report: UsageReport, selectedProviderId: String?, today: LocalDate) {
    val colors = MikaTheme.colors
    val days = generateSequence(report.from) { it.plusDays(1) }.takeWhile { !it.isAfter(minOf(report.to, today)) }.toList()
    val shown = report.providers.filter { selectedProviderId == null || it.id == selectedProviderId }
    val perDay = days.map { d -> shown.map { p -> p to (p.days[d]?.tokens ?: 0L) } }
    val max = perDay.maxOfOrNull { day -> day.sumOf { it.second } }?.coerceAtLeast(1L) ?: 1L
    Canvas(Modifier.fillMaxWidth().height(120.dp).padding(16.dp).testTag("usage-trend")) {
        val slot = size.width / days.size.coerceAtLeast(1)
        perDay.forEachIndexed { i, day ->
            var top = size.height
            for ((p, tokens) in day) {
                val h = size.height * tokens / max
                top -= h
                drawRect(seriesColor(colors, p), Offset(i * slot + slot * 0.15f, top), Size(slot * 0.7f, h))
            }
        }
    }
}

/** A provider's colour in the charts, by its place among the providers; deleted ones are grey. */
fun seriesColor(colors: MikaColors, usage: com.pelberio.mika.core.usage.ProviderUsage): Color =
    if (usage.deleted) colors.ink3 else SERIES[usage.order % SERIES.size]

private val SERIES = listOf(
    Color(0xFF4C7DF0), Color(0xFF2BB673), Color(0xFFF2A33A), Color(0xFFE5484D), Color(0xFF8E6CEF), Color(0xFF16A5B8),
)

/** The usage page's line for a period or page with nothing to show. */
@Composable
fun UsageEmpty(text: String) = EmptyNote(text)
