package com.pelberio.mika.core.guard

import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Verbs that only look at the screen, to find out what is wrong: never counted as repeated actions. */
val DIAGNOSTIC_VERBS: Set<Verb> = setOf(Verb.ListElements, Verb.ReadPage, Verb.Observe, Verb.Query, Verb.Capture, Verb.ViewPastScreens)

/** Verbs that read the page in front. */
val PAGE_READ_VERBS: Set<Verb> = setOf(Verb.ListElements, Verb.ReadPage, Verb.Observe, Verb.Query, Verb.Capture)

/** A call as the guards compare calls: its tool and its arguments with the keys in order, without the reason. */
fun actionSignature(tool: String, args: JsonObject): String =
    tool + JsonObject(args.filterKeys { it != "reason" }.toSortedMap()).toString()

/** A hash of a screen's elements; null when there are none to hash. */
fun elementsHash(elements: JsonArray?): String? = elements?.let { Integer.toHexString(it.toString().hashCode()) }

/** A hash of a result, without the ids that differ on every read. */
fun resultFingerprint(content: JsonObject): String =
    Integer.toHexString(JsonObject(content.filterKeys { it !in VOLATILE }).toString().hashCode())

private val VOLATILE = setOf("snapshotId", "screenshotId", "waitMs", "durationMs")

/** The page reads one accounting counts together; [warns]: repeated reads in it raise a warning. */
class GuardScope(val warns: Boolean) {
    internal val reads = HashMap<String, Int>()
}

/**
 * Watches a run's screen actions for loops: the same call again and again ([beforeAction]), failures in a
 * row ([result]), actions without effect ([effect]), a screen that stops changing ([frame]) and the same
 * page read over and over ([read]). A warning goes back with the result; at the stop count [stop] is set
 * and the executor refuses further actions.
 */
class OperationGuards(
    private val warnAt: Int = 3,
    private val stopAt: Int = 5,
) {
    @Volatile var stop: GuardVerdict? = null
        private set

    /** Goes up each time the screen shows something new. */
    @Volatile var progressVersion = 0
        private set

    /** Screen writes so far. */
    var actions = 0
        private set

    private val scope = GuardScope(true)
    private var lastSignature: String? = null
    private var repeats = 0
    private var failures = 0
    private var lastFrame: String? = null
    private var stalls = 0

    fun beforeAction(tool: String, args: JsonObject, diagnostic: Boolean, scope: GuardScope = this.scope): List<GuardVerdict> {
        if (diagnostic || !scope.warns) return emptyList()
        val sig = actionSignature(tool, args)
        repeats = if (sig == lastSignature) repeats + 1 else 1
        lastSignature = sig
        return count("repeated_action", repeats, tool, "The same action again without progress. Look at the screen and try another way.")
    }

    fun noteAction() {
        actions++
    }

    fun result(tool: String, content: JsonObject): List<GuardVerdict> {
        if (content["ok"] != JsonPrimitive(false)) {
            failures = 0
            return emptyList()
        }
        failures++
        return count("repeated_failure", failures, tool, "Several actions in a row failed. Read the errors and change course.")
    }

    /** An action's declared effect: one with no effect on a screen whose tree could be read is a warning. */
    fun effect(kind: String, treeBlind: Boolean): List<GuardVerdict> =
        if (kind == "none" && !treeBlind) listOf(verdict("no_effect", Severity.Warn, "effect" to JsonPrimitive(kind),
            "hint" to JsonPrimitive("The action changed nothing on the screen; it may have missed its target.")))
        else emptyList()

    /** The screen [hash] seen after the action [key]: new ones are progress, the same one over and over is not. */
    fun frame(key: String, hash: String): List<GuardVerdict> {
        if (hash != lastFrame) {
            lastFrame = hash
            progressVersion++
            stalls = 0
            repeats = 0
            return emptyList()
        }
        stalls++
        return if (stalls >= warnAt) listOf(verdict("no_progress", Severity.Warn, "at" to JsonPrimitive(key),
            "hint" to JsonPrimitive("The screen has not changed for several actions."))) else emptyList()
    }

    /** Whether the page [hash] is read for the first time in [scope]. */
    fun firstSeen(hash: String, scope: GuardScope = this.scope): Boolean = hash !in scope.reads

    fun read(tool: String, first: Boolean, scope: GuardScope = this.scope, hash: String): List<GuardVerdict> {
        val n = (scope.reads[hash] ?: 0) + 1
        scope.reads[hash] = n
        if (first || !scope.warns || n < warnAt) return emptyList()
        return listOf(verdict("repeated_read", Severity.Warn, "tool" to JsonPrimitive(tool), "reads" to JsonPrimitive(n),
            "hint" to JsonPrimitive("This page was read several times unchanged. Act on it, or answer.")))
    }

    /** The page changed: earlier reads no longer count as repeats. */
    fun pageChanged() {
        scope.reads.clear()
    }

    private fun count(code: String, n: Int, tool: String, hint: String): List<GuardVerdict> {
        if (n < warnAt) return emptyList()
        val v = verdict(code, if (n >= stopAt) Severity.Stop else Severity.Warn,
            "tool" to JsonPrimitive(tool), "count" to JsonPrimitive(n), "hint" to JsonPrimitive(hint))
        if (v.severity == Severity.Stop) stop = v
        return listOf(v)
    }

    private fun verdict(code: String, severity: Severity, vararg detail: Pair<String, JsonElement>) =
        GuardVerdict(code, severity, JsonObject(detail.toMap()))
}
