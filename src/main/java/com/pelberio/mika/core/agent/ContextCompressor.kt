package com.pelberio.mika.core.agent

import com.pelberio.mika.core.context.StepSummary
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps the sent context within budget by pruning the history and folding
 * earlier steps into a compressed ledger, caching one compressed view per
 * context size.
 */
class ContextCompressor(
    private val tools: ToolIndex,
    private val keepRecent: Int = 12,
    /** Fold steps into a structured [StepSummary] notice instead of plain ledger lines. */
    private val structured: Boolean = false,
    /** When the kept tail's screen diffs are not self-contained, keep rounds from the last full screen on whole. */
    private val diffScreens: Boolean = false,
    /** Overrides the compression trigger of [ContextLimits]; null uses the default. */
    private val triggerOverride: Int? = null,
) {
    /** Compressed view of the covered prefix, reused while the covered prefix is unchanged. */
    private class View(
        val covered: List<Message>, val base: List<Message>, val folded: Int, val aggressive: Boolean
    ) {
        val estimate = TokenEstimate.of(base)
    }

    /**
     * Stays null until the first calibrate call.
     */
    private var observed: Double? = null
    /**
     * Views are keyed by context size, so switching window size keeps a separate cache.
     */
    private val views = HashMap<Int, View>()

    /**
     * The scale never drops below 1.2, whatever calibration observes.
     */
    internal val scale: Double
        get() = observed?.coerceAtLeast(UNCALIBRATED_SCALE) ?: UNCALIBRATED_SCALE

    fun calibrate(estimated: Int, actual: Int) {
        observed = TokenEstimate.calibrated(observed, estimated, actual)
    }

    /** Drops all cached compression views. */
    fun forget() = views.clear()

    private fun tokens(ms: List<Message>) = TokenEstimate.of(ms) * scale

    /**
     * The currently sent messages: the valid cached view plus any grown
     * tail, without compressing or committing anything.
     */
    fun current(history: List<Message>, contextTokens: Int): List<Message> =
        sent(valid(views[contextTokens], history), history)

    /**
     * The view to send + the folds in it. Compacts when the cached view was
     * invalidated, when an aggressive pass is asked for and the view is not
     * aggressive yet, or when usage exceeds the trigger. `currentTokens`,
     * when known, replaces the estimated usage.
     */
    fun compress(
        history: List<Message>, contextTokens: Int, currentTokens: Int? = null,
        aggressive: Boolean = false, fixedOverhead: Int = 0, maxImages: Int = Int.MAX_VALUE,
    ): Compressed {
        val limits = ContextLimits.of(contextTokens, triggerOverride)
        val view = views[contextTokens]
        val kept = valid(view, history)
        val current = sent(kept, history)
        // A reported token count takes precedence over the estimate.
        val usage = currentTokens ?: UsageMeter.of(current, fixedOverhead, scale)
        // With a cached view, trigger no earlier than its estimated size plus
        // the margin, capped at the usable window.
        val trigger = if (kept != null) {
            // Right after a compaction the view may already sit above the default trigger. Raising
            // the trigger to its size plus the margin stops it being recompacted on every call,
            // and the cap keeps that from passing the usable window.
            maxOf(
                limits.trigger,
                UsageMeter.estimate(kept.estimate + fixedOverhead, scale) + limits.margin,
            ).coerceAtMost(limits.usable)
        } else {
            limits.trigger
        }
        // Recompact when the cached view no longer matches the history, when an aggressive pass is
        // asked for but the cached view is not aggressive, or when usage passes the trigger.
        if ((view != null && kept == null) || (aggressive && !(kept?.aggressive ?: false)) || usage > trigger) {
            val compressed = compact(history, limits, fixedOverhead, aggressive)
            views[contextTokens] = compressed
            return Compressed(HistoryPruner.limitImages(compressed.base, maxImages), compressed.folded, rewritten = true)
        }
        return Compressed(
            HistoryPruner.limitImages(current, maxImages),
            kept?.folded ?: 0,
        )
    }

    /**
     * Commits an aggressive compact view if it is strictly smaller than what
     * is currently sent, reporting whether a smaller retry exists.
     * `fixedOverhead` is the caller's estimate of the fixed prompt.
     */
    fun overflow(history: List<Message>, contextTokens: Int, fixedOverhead: Int = 0): Boolean {
        val current = sent(valid(views[contextTokens], history), history)
        val base = compact(history, ContextLimits.of(contextTokens, triggerOverride), fixedOverhead, true)
        // Both sides are unscaled estimates, so the scale cancels out. An equal size counts as no
        // progress and leaves the cached view alone.
        if (base.estimate >= TokenEstimate.of(current)) return false
        views[contextTokens] = base
        return true
    }

    /** The view stays valid while the history still starts with its covered messages. */
    private fun valid(v: View?, history: List<Message>): View? {
        // The history must still begin with exactly the covered messages. Any edit, removal or
        // shortening before that point drops the view.
        if (v == null || v.covered.size > history.size || history.subList(0, v.covered.size) != v.covered) return null
        return v
    }

    /** The view with any grown tail appended raw. */
    private fun sent(v: View?, history: List<Message>): List<Message> = v?.let {
        // Messages added after the view was built are appended uncompressed until the next
        // compaction.
        it.base + history.subList(it.covered.size, history.size)
    } ?: history.toList()

    /** Walk the ladder to the first rung fitting the target. */
    private fun compact(history: List<Message>, limits: ContextLimits, fixedOverhead: Int, aggressive: Boolean): View {
        // The fixed overhead counts against every fit test but not against content.
        val overhead = UsageMeter.estimate(fixedOverhead, scale)
        // The overhead is taken off the budgets so that fit tests on content alone account for it.
        val target = limits.target - overhead
        val cap = limits.usable - overhead
        var result = Compressed(history, 0)
        val rungs = sequence {
            // Aggression skips the verbatim levels.
            if (!aggressive) {
                val pruned = HistoryPruner.prune(history, tools, HistoryPruner.Cut(keepRecent))
                yield(Compressed(pruned, 0))
                yield(fold(pruned, keepRecent, aggressive = false))
            }
            val pruner = HistoryPruner.prune(history, tools, HistoryPruner.LAST)
            (if (aggressive) listOf(AGGRESSIVE_KEEP, 1) else listOf(keepRecent, AGGRESSIVE_KEEP, 1)).distinct()
                .forEach { yield(fold(pruner, it, aggressive)) }
        }
        for (compressed in rungs) {
            result = compressed
            // The rungs are produced lazily and the loop stops at the first one under target. If
            // none fits, the last rung (fold down to one round) is kept.
            if (tokens(result.messages) <= target) break
        }
        // Not even the last rung fits the usable window: shrink oversized
        // messages until it does.
        if (tokens(result.messages) > cap) {
            result = result.copy(
                messages = HistoryPruner.shrinkOversized(result.messages) { tokens(it) <= cap },
            )
        }
        return View(history.toList(), result.messages.toList(), result.foldedSteps, aggressive)
    }

    /** Replace all but the last `keep` tool-call rounds with a ledger: every
     *  folded action as a one-liner (verb, target, outcome), while pinned
     *  context and the user's own messages are kept. Hand-offs and prompts
     *  stay whole. With diff screens, when the kept tail is not
     *  self-contained, rounds carrying a screen from the last full
     *  observation on are kept whole so later diffs keep their base. */
    private fun fold(pruned: List<Message>, keep: Int, aggressive: Boolean): Compressed {
        val starts = pruned.indices.filter { pruned[it].role == Role.Assistant }
        if (starts.isEmpty()) return Compressed(pruned, 0)
        // The fold boundary counts tool-call rounds, not assistant messages in general.
        val rounds = starts.filter { index -> pruned[index].parts.any { it is Part.ToolCall } }
        // With no more tool-call rounds than keep, nothing is folded and the step count is 0.
        if (rounds.size <= keep) return Compressed(pruned, 0)
        // The cut is the start of the keep-th last tool-call round. For example, rounds at 2, 5, 9
        // and 14 with keep 2 give cut 9, and everything from index 9 on stays verbatim.
        val cut = rounds[rounds.size - keep]
        // Each round runs from one assistant message to the next, so these indices count assistant
        // messages. roundKinds, foldedRounds and droppedBefore all use that indexing.
        val assistantRounds = starts.indices.map { index ->
            val start = starts[index]
            pruned.subList(start, if (index + 1 < starts.size) starts[index + 1] else pruned.size)
        }
        val roundKinds = assistantRounds.map(::screenKind)
        val foldedRounds = starts.count { it < cut }
        var droppedBefore = -1
        // A kept tail whose diffs refer to bases outside it would lose those bases. droppedBefore
        // becomes the last full-screen round before the cut; aggressive passes never do this.
        if (!aggressive && diffScreens && !selfContained(pruned.subList(cut, pruned.size))) {
            for (index in (0 until foldedRounds).reversed()) {
                if (roundKinds[index] == ScreenKind.FULL) {
                    droppedBefore = index
                    break
                }
            }
        }
        // Everything before the first assistant message is kept as is.
        val folded = ArrayList<Message>(pruned.subList(0, starts.first()))
        var lines: MutableList<String>? = null
        var blockStart = 0
        var summaryIndex = 0
        var stepCount = 0
        var summary: StepSummary? = null
        // Ends the current ledger block, inserting its plain summary at the block start.
        fun closeBridge() {
            // closeBridge runs before anything else is appended, so each later blockStart already
            // accounts for earlier insertions. In structured mode no lines are inserted here.
            if (!structured) lines?.takeIf { it.isNotEmpty() }?.let { folded.add(blockStart, this.summary(it)) }
            lines = null
        }
        for ((index, start) in starts.takeWhile { it < cut }.withIndex()) {
            val round = pruned.subList(start, if (index + 1 < starts.size) starts[index + 1] else pruned.size)
            val call = round.first().parts.filterIsInstance<Part.ToolCall>().firstOrNull()
            val verb = tools.verb(call?.name)
            if (verb in PINNED_VERBS) {
                closeBridge()
                folded.addAll(round) // a hand-off/prompt is a distinct event — kept whole
            } else if (droppedBefore < 0 || index < droppedBefore || roundKinds[index] == ScreenKind.NONE) {
                // The block start is recorded before pinned or user messages from the block are
                // appended, so the summary inserted there later comes ahead of them.
                val block = lines ?: mutableListOf<String>().also { lines = it; blockStart = folded.size }
                // Pinned context and the user's own messages survive, stripped of runtime state.
                folded += round.filter { isPinnedContext(it) || it.author == Author.User }
                    .map { ContextBuilder.withoutRuntimeState(it) }
                if (call != null) {
                    // Step numbers are 1-based over assistant rounds, so pinned and whole-kept
                    // rounds also take up numbers.
                    block += line(index + 1, call, round)
                    stepCount += 1
                    if (structured) {
                        // In structured mode one summary covers every block and goes at the first
                        // block's start. Only this single insertion happens, so the index stays
                        // valid.
                        if (summary == null) summaryIndex = blockStart
                        summary = (summary ?: StepSummary(goal(pruned.subList(0, starts.first()))))
                            .next(block.last(), okResults(round), said(round))
                    }
                }
            } else {
                closeBridge()
                folded.addAll(round)
            }
        }
        closeBridge()
        if (structured) summary?.let {
            folded.add(summaryIndex, notice(it.render(HEADER)))
        }
        // The tail from the cut on is appended verbatim.
        folded.addAll(pruned.subList(cut, pruned.size))
        return Compressed(folded, stepCount)
    }

    private enum class ScreenKind { NONE, FULL, DIFF }

    private fun screenKind(round: List<Message>): ScreenKind {
        val verbs = round.flatMap { it.parts }.filterIsInstance<Part.ToolCall>()
            .associate { it.id to tools.verb(it.name) }
        var kind = ScreenKind.NONE
        for (result in round.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()) {
            // The substring check avoids parsing results that cannot hold a screen.
            val body = if ("\"elements\":[" in result.content || "\"screen\":{" in result.content) {
                parse(result.content)
            } else {
                null
            } ?: continue
            val screen = body["screen"] as? JsonObject
            // Any full screen makes the round FULL at once. A screen object without full=true only
            // marks it DIFF.
            if (verbs[result.callId] in OBSERVATIONS && body["elements"] is JsonArray) return ScreenKind.FULL
            if (screen?.get("full") == JsonPrimitive(true)) return ScreenKind.FULL
            if (screen != null) kind = ScreenKind.DIFF
        }
        return kind
    }

    private fun selfContained(kept: List<Message>): Boolean {
        val snapshots = mutableSetOf<String>()
        val bases = mutableSetOf<String>()
        for (result in kept.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()) {
            val body = if ("\"snapshotId\"" in result.content) parse(result.content) else null
            // An observation body with elements is itself a screen, and so is a nested screen
            // object.
            for (screen in listOfNotNull(body?.takeIf { it["elements"] is JsonArray }, body?.get("screen") as? JsonObject)) {
                (screen["snapshotId"] as? JsonPrimitive)?.contentOrNull?.let(snapshots::add)
                (screen["base"] as? JsonPrimitive)?.contentOrNull?.let(bases::add)
            }
        }
        // Self-contained means at least one snapshot, with every referenced base among the tail's
        // own snapshots. A tail with no snapshots is never self-contained.
        return snapshots.isNotEmpty() && snapshots.containsAll(bases)
    }

    private fun summary(lines: List<String>) =
        notice((listOf(HEADER, SUMMARY_REMINDER) + lines).joinToString("\n"))

    /** A Mika-authored user message wrapped in the notice envelope. */
    private fun notice(text: String) = Message(
        Role.User,
        listOf(Part.Text(ContextBuilder.envelope(ContextKind.Notice, SUMMARY_SOURCE, text))),
        Author.Mika,
    )

    /** The first user text, on one line and clipped — the structured ledger's goal. */
    private fun goal(head: List<Message>): String = head.firstOrNull { it.author == Author.User }
        ?.parts?.filterIsInstance<Part.Text>()?.firstOrNull()?.text
        ?.replace('\n', ' ')?.trim()
        ?.let { if (it.length > GOAL_LIMIT) "${it.take(GOAL_LIMIT)}…" else it }
        ?: ""

    /** A step's non-error results whose `ok` field is not false. */
    private fun okResults(round: List<Message>): List<JsonObject> =
        round.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()
            .filter { !it.isError }
            .mapNotNull { parse(it.content) }
            .filter { (it["ok"] as? JsonPrimitive)?.booleanOrNull != false }

    /** The step's assistant text, joined, or null when empty. */
    private fun said(round: List<Message>): String? {
        val texts = round.first().parts.filterIsInstance<Part.Text>().joinToString(" ") { it.text }.trim()
        return texts.ifEmpty { null }
    }

    /** Whether the message carries a pinned context kind. */
    private fun isPinnedContext(m: Message): Boolean =
        ContextBuilder.kindOf(m)?.pinned == true

    /** The ledger line for one folded step. */
    private fun line(step: Int, call: Part.ToolCall, round: List<Message>): String {
        val args = target(parse(call.argsJson))
        val target = if (args != null) "(${clip(args)})" else ""
        val result = round.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()
            .firstOrNull { it.callId == call.id }
        val screenshot = result?.let { parse(it.content) }?.let { body ->
            val node = if (tools.verb(call.name) in OBSERVATIONS) {
                // Observation results carry screenshotId at top level. For other verbs the nested
                // screen's id wins, with the top-level one as fallback.
                body["screenshotId"]
            } else {
                (body["screen"] as? JsonObject)?.get("screenshotId") ?: body["screenshotId"]
            }
            (node as? JsonPrimitive)?.contentOrNull
        }?.let { " #$it" } ?: ""
        // For example, "Step 3 tap(OK) → applied", with " #<id>" after the target when a
        // screenshot id was found.
        return "Step $step ${clip(call.name)}$target$screenshot → ${outcome(result)}"
    }

    /** applied / no change / failed, or a short error code. Success follows the
     *  result's ``ok`` field when the content parses; unparsable content falls
     *  back to the error flag alone, with a bare error code reported as is. */
    private fun outcome(r: Part.ToolResult?): String {
        if (r == null) return NO_RESULT
        val body = parse(r.content) ?: run {
            // Unparsable error content counts as a code only when the whole trimmed text matches
            // CODE.
            val code = r.content.trim().takeIf { CODE.matches(it) }
            return if (!r.isError) APPLIED else (code ?: FAILED)
        }
        // A missing or non-boolean ok counts as success. Only an explicit false or the error flag
        // fails.
        val ok = !r.isError && (body["ok"] as? JsonPrimitive)?.booleanOrNull != false
        // error is preferred over reason. A text that is not a short code reads as "failed".
        if (!ok) return (body.fieldText("error") ?: body.fieldText("reason"))
            ?.takeIf(CODE::matches) ?: FAILED
        return if ((body["changed"] as? JsonPrimitive)?.booleanOrNull == false) UNCHANGED else APPLIED
    }

    /** The primitive field's text, or null (a missing or non-primitive field reads as absent). */
    private fun JsonObject.fieldText(name: String): String? =
        (get(name) as? JsonPrimitive)?.contentOrNull

    private fun target(args: JsonObject?): String? {
        if (args == null) return null
        for (key in TARGET_KEYS) {
            val value = (args[key] as? JsonPrimitive)?.contentOrNull
            if (!value.isNullOrBlank()) return value
        }
        val x = (args["x"] as? JsonPrimitive)?.contentOrNull
        val y = (args["y"] as? JsonPrimitive)?.contentOrNull
        // Falls back to coordinates as "x,y" when no target key has a non-blank value.
        return if (x != null && y != null) "$x,$y" else null
    }

    private fun clip(s: String): String {
        val t = s.replace('\n', ' ').trim()
        // A 25-character target becomes its first 20 characters plus "…".
        return if (t.length > TARGET_LIMIT) "${t.take(TARGET_LIMIT)}…" else t
    }

    private fun parse(json: String): JsonObject? = try {
        // Blank input parses as an empty object. Valid JSON that is not an object, or malformed
        // JSON, gives null.
        Json.parseToJsonElement(json.ifBlank { "{}" }) as? JsonObject
    } catch (_: SerializationException) {
        null
    }

    companion object {
        const val AGGRESSIVE_KEEP = 6
        const val UNCALIBRATED_SCALE = 1.2
        const val HEADER = "Earlier steps (compressed):"
        const val SUMMARY_REMINDER =
            "Only the latest user message is the current task, and the tools are still available; earlier user messages are for reference only."
        private const val SUMMARY_SOURCE = "earlier steps"
        private const val APPLIED = "applied"
        private const val UNCHANGED = "no change"

        /** A failed call with no recognizable code. */
        private const val FAILED = "failed"

        /** No result found for the call. */
        private const val NO_RESULT = "no result"
        private const val TARGET_LIMIT = 20
        private const val GOAL_LIMIT = 120

        /** A short, lowercase error code token. */
        private val CODE = Regex("[a-z][a-z0-9_:]{0,63}")
        /**
         * Order sets priority, and the first non-blank key wins.
         */
        private val TARGET_KEYS = listOf("target", "text", "package", "query", "direction", "key", "name", "ref", "seconds")
        private val OBSERVATIONS = setOf(Verb.Observe, Verb.ListElements)
        private val PINNED_VERBS = setOf(Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation)
    }
}
