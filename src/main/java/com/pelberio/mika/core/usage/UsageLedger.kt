package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Tokens of some model calls; [tokens] counts what was sent and received. */
data class UsageTotals(val input: Long = 0, val cached: Long = 0, val output: Long = 0) {
    val tokens: Long get() = input + output

    operator fun plus(o: UsageTotals) = UsageTotals(input + o.input, cached + o.cached, output + o.output)
}

/** One model's usage under its provider. */
data class ModelUsage(val model: String, val totals: UsageTotals)

/**
 * One provider's usage over the report's days: [order] is its place among the current providers
 * (a [deleted] one comes after them), [share] its part of all tokens, [days] its totals by day.
 */
data class ProviderUsage(
    val id: String,
    val name: String,
    val order: Int,
    val deleted: Boolean,
    val share: Double,
    val totals: UsageTotals,
    val models: List<ModelUsage>,
    val days: Map<LocalDate, UsageTotals>,
)

/** Usage of the days [from] to [to], by provider, most tokens first. */
data class UsageReport(val from: LocalDate, val to: LocalDate, val providers: List<ProviderUsage>)

/**
 * The saved record of every model call's tokens, one JSON line per call in [file]; as a
 * [UsageSink] it is what metered models book to, and [report] is what the usage screen shows.
 */
class UsageLedger(
    private val file: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) : UsageSink {
    @Serializable
    private class Line(val at: Long, val provider: String, val name: String, val model: String, val purpose: String,
                       val input: Long, val cached: Long, val output: Long)

    /** A call whose provider reported no usage is booked with no tokens. */
    @Synchronized
    override fun record(source: UsageSource, usage: Usage?) {
        val line = Line(clock(), source.providerId, source.name, source.model, source.purpose.name,
            usage?.inputTokens?.toLong() ?: 0, usage?.cachedInputTokens?.toLong() ?: 0, usage?.outputTokens?.toLong() ?: 0)
        try {
            file.parentFile?.mkdirs()
            file.appendText(json.encodeToString(Line.serializer(), line) + "\n")
        } catch (_: Exception) {
            // Usage is a record of what happened; failing to write it never fails the call.
        }
    }

    /**
     * Usage of the days [from] to [to]. [current] lists the providers there are now, in order, by
     * id and name: their current name wins, and a provider not among them is shown as deleted
     * under the name its last call was booked with.
     */
    @Synchronized
    fun report(from: LocalDate, to: LocalDate, current: List<Pair<String, String>>): UsageReport {
        val lines = read().filter { day(it) in from..to }
        val all = lines.sumOf { it.input + it.output }
        val place = current.mapIndexed { i, (id, _) -> id to i }.toMap()
        val names = current.toMap()
        val providers = lines.groupBy { it.provider }.map { (id, ls) ->
            val totals = ls.fold(UsageTotals()) { a, l -> a + totals(l) }
            ProviderUsage(
                id, names[id] ?: ls.last().name, place[id] ?: (current.size + 1), id !in place,
                if (all == 0L) 0.0 else totals.tokens.toDouble() / all, totals,
                ls.groupBy { it.model }.map { (m, ms) -> ModelUsage(m, ms.fold(UsageTotals()) { a, l -> a + totals(l) }) }
                    .sortedByDescending { it.totals.tokens },
                ls.groupBy(::day).mapValues { (_, ds) -> ds.fold(UsageTotals()) { a, l -> a + totals(l) } },
            )
        }.sortedByDescending { it.totals.tokens }
        return UsageReport(from, to, providers)
    }

    private fun read(): List<Line> = if (!file.exists()) emptyList() else file.readLines().mapNotNull { l ->
        runCatching { json.decodeFromString(Line.serializer(), l) }.getOrNull()
    }

    private fun day(l: Line): LocalDate = Instant.ofEpochMilli(l.at).atZone(zone).toLocalDate()

    private fun totals(l: Line) = UsageTotals(l.input, l.cached, l.output)

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
