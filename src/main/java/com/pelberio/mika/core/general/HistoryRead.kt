/*
 * Implements a read-only agent tool that lets the model look back at earlier turns of the
 * conversation. With no turn argument, execute lists up to LIST_MAX recent turns with clipped
 * gists and whether each has a recorded run. With a turn number, read loads that turn's run
 * events, filters them into deduplicated notes and readings, and returns one character-bounded
 * page, plus Observations for the readings. Store lookups go through safe, so a failing store
 * shows up as "not recorded" or an empty item list rather than an error. Paging keeps no state:
 * the caller passes back nextOffset.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.okObj

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads what an earlier turn's agent run produced: each note the model
 * wrote, and the readings it gathered, taken from the run's records.
 *
 * Items are paged in original order against an offset; anything beyond the
 * page is not sent. Readings come back as Observations whose source is
 * `"history"`.
 *
 * Availability requires a prior Turn that carries its run's id and a wired
 * run-record store; a turn whose run has no summary gets a "not recorded"
 * answer.
 */
internal object HistoryRead : AgentTool {
    /**
     * The description text is built with PAGE_CHARS, so the page size it states tracks the limit
     * that read applies.
     */
    override val def = ToolDef(
        "history_read",
        Prompts.tool("history_read", "page" to PAGE_CHARS),
        mapOf(
            "turn" to int(
                "Which earlier turn to read: 1 = the turn just before this one, 2 = the one before that, and so on. Leave out to list the earlier turns.",
                1,
            ),
            "offset" to int(
                "Item to start from, from nextOffset of the previous call (default 0).",
                0,
            ),
        ),
        emptyList(),
    )
    override val verb = Verb.HistoryRead
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    /**
     * execute depends on this check: its `!!` on runSpec and runRecords assume both are present.
     */
    override fun available(ctx: ToolContext) =
        ctx.config.runRecords != null && ctx.config.runSpec?.priorTurns?.any { it.runId != null } == true

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // asReversed puts the latest turn at index 0, matching the numbering where 1 is the turn
        // just before, so turn 3 reads index 2.
        val turns = ctx.config.runSpec!!.priorTurns.asReversed()  // most recent first
        val records = ctx.config.runRecords!!
        val turn = args.int("turn", 1, Int.MAX_VALUE)
        val offset = args.int("offset", 0, Int.MAX_VALUE) ?: 0
        // A null turn means the argument was left out, which selects the listing instead of a
        // single turn.
        if (turn == null) return list(turns, records)
        // A turn number past the end, such as 5 when only 3 exist, answers turn_not_found with the
        // real count.
        val prior = turns.getOrNull(turn - 1)
            ?: return fail(
                "turn_not_found",
                Feedback.format("history.turn_not_found", "count" to turns.size),
            )
        return read(turn, prior, records, offset)
    }

    /** No turn asked for: lists the earlier turns with their recorded start time. */
    private suspend fun list(turns: List<Turn>, records: RunRecords): ToolExecution {
        val shown = turns.take(LIST_MAX)
        // Turns without a runId, or whose summary lookup fails, get null and are shown as
        // recorded=false with no time.
        val summaries = shown.map { it.runId?.let { id -> safe(null) { records.summary(id) } } }
        val zone = ZoneId.systemDefault()
        return ToolExecution(
            okObj {
                put("turns", JsonArray(shown.mapIndexed { i, t ->
                    val s = summaries[i]
                    buildJsonObject {
                        put("turn", i + 1)
                        put("said", clip(t.userText, GIST_CHARS))
                        put("status", t.status)
                        put("outcome", clip(t.outcome, GIST_CHARS))
                        if (s != null) put("time", time(s.startedAtMs, zone))
                        put("recorded", s != null)
                    }
                }))
                // With 25 earlier turns, 20 are listed and older is 5.
                if (turns.size > shown.size) put("older", turns.size - shown.size)
            },
        )
    }

    private suspend fun read(
        turnNo: Int,
        turn: Turn,
        records: RunRecords,
        offset: Int,
    ): ToolExecution {
        val id = turn.runId
        val summary = id?.let { safe(null) { records.summary(it) } }
        // Events are read only when a summary exists, so a turn with events but no summary still
        // reports not recorded.
        val all = if (id == null || summary == null) emptyList()
            else items(safe(emptyList()) { records.events(id) })

        val window = ArrayList<Item>()
        var used = 0
        for (item in all.drop(offset)) {
            // The page fills greedily by text length, and the first item is always taken so each
            // call moves forward. With lengths 2000, 2000, 2000, 2000 and 100, four items reach
            // exactly 8000, which is not over the limit. The fifth would make 8100, so the page
            // stops and nextOffset is offset+4.
            if (window.isNotEmpty() && used + item.text.length > PAGE_CHARS) break
            window.add(item)
            used += item.text.length
        }
        // An offset at or past the end gives an empty window and leaves nextOffset equal to
        // offset, so nextOffset is not sent.
        val nextOffset = offset + window.size

        return ToolExecution(
            content = okObj {
                put("turn", turnNo)
                put("said", turn.userText)
                put("status", turn.status)
                put("outcome", clip(turn.outcome, OUTCOME_CHARS))
                if (turn.steers.isNotEmpty()) put(
                    "userAddedDuringTask",
                    JsonArray(turn.steers.map { JsonPrimitive(clip(it, GIST_CHARS)) }),
                )
                if (summary != null) put("time", time(summary.startedAtMs, ZoneId.systemDefault()))
                put("recorded", summary != null)
                if (summary == null) {
                    put("message", Feedback.get("history.not_recorded"))
                } else {
                    put("totalItems", all.size)
                    put("items", JsonArray(window.mapIndexed { i, it ->
                        buildJsonObject {
                            // n is the absolute index, so it lines up with offset and nextOffset
                            // across pages.
                            put("n", i + offset)
                            put("kind", it.kind)
                            it.where?.let { w -> put("where", w) }
                            // Only the content text is wrapped. The Observation keeps the raw text
                            // and carries the trust level instead.
                            put("text", if (it.untrusted) Untrusted.wrap(it.text) else it.text)
                        }
                    }))
                    if (nextOffset < all.size) put("nextOffset", nextOffset)
                }
            },
            observations = window.mapNotNull { it.obsKind?.let { kind ->
                Observation(
                    kind = kind,
                    text = it.text,
                    source = SOURCE,
                    where = it.where,
                    trust = if (it.untrusted) Trust.Untrusted else Trust.Trusted,
                )
            } },
        )
    }

    /** Items in original order: notes from replies that called a tool, and the readings, with repeated texts dropped. */
    private fun items(events: List<RunEvent>): List<Item> {
        // One set covers both event kinds, so a reading whose trimmed text equals an earlier note
        // is dropped. Texts are compared before clipping.
        val seen = LinkedHashSet<String>()  // texts already taken
        return events.mapNotNull { e ->
            when (e) {
                is RunEvent.ModelReply ->
                    e.text.trim().takeIf { e.acted && e.tool != null && it.isNotEmpty() && seen.add(it) }
                        ?.let { Item(NOTE, clip(it, ITEM_CHARS), null, false, null) }
                is RunEvent.Observed ->
                    e.text.trim().takeIf { it.isNotEmpty() && seen.add(it) }
                        ?.let {
                            val obs = e.observation()
                            // where prefers the observation's title and falls back to its place
                            // name.
                            Item(obs.kind.wire, clip(it, ITEM_CHARS), obs.title ?: obs.place?.name, e.untrusted, obs.kind)
                        }
                else -> null
            }
        }
    }

    /**
     * obsKind is null only for notes, so read's mapNotNull turns only readings into Observations.
     */
    private class Item(val kind: String, val text: String, val where: String?, val untrusted: Boolean, val obsKind: ObsKind?)

    private fun time(ms: Long, zone: ZoneId) =
        TIME.format(Instant.ofEpochMilli(ms).atZone(zone))

    /**
     * The ellipsis counts toward max: with max 200, a 250-character string becomes 199 characters
     * plus "…".
     */
    private fun clip(s: String, max: Int) =
        if (s.length <= max) s else s.take(max - 1) + "…"

    /** Runs [block]; any failure other than cancellation yields [fallback]. */
    private suspend fun <T> safe(fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops when cancelled. Every other
            // exception becomes the fallback.
            throw e
        } catch (e: Exception) {
            fallback
        }

    /**
     * Times have minute precision and use the system default zone in both list and read.
     */
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH)

    // item kind for model notes and the observation source
    private const val NOTE = "note"
    private const val SOURCE = "history"

    // size limits
    const val PAGE_CHARS = 8_000
    /**
     * Each item is clipped to 2000 characters, so a page can hold at least four full-length items.
     */
    const val ITEM_CHARS = 2_000
    const val OUTCOME_CHARS = 3_000
    private const val GIST_CHARS = 200
    const val LIST_MAX = 20
}
