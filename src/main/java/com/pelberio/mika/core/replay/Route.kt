package com.pelberio.mika.core.replay

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One recorded action: the tool and its arguments, the screen before and after, and the element it aimed at. */
@Serializable
data class RouteStep(val tool: String, val argsJson: String, val before: Anchors, val after: Anchors, val target: Selector? = null)

/**
 * A task done before, kept to be replayed without the model: the [goal] it did ({N} marks a slot),
 * its [steps], the apps it used with their versions when it was saved, and its use record.
 */
@Serializable
data class Route(
    val id: String,
    val goal: String,
    val steps: List<RouteStep>,
    val packages: List<String>,
    val successes: Int = 0,
    val consecutiveMisses: Int = 0,
    /** The step index the last misses were at. */
    val missStep: Int? = null,
    val disabled: Boolean = false,
    val updatedAt: Long,
    val pinnedPackageVersions: Map<String, String> = emptyMap(),
)

/** A route chosen for a task, with the task's words for the route's slots. */
data class RouteChoice(val route: Route, val slots: List<String>)

/** How a replay ended; [done] counts the steps that went through. */
sealed class ReplayOutcome {
    abstract val done: Int

    data class Completed(val total: Int) : ReplayOutcome() {
        override val done: Int get() = total
    }

    /** Step [done] did not go as recorded: [expected] it, [seen] the screen; [executed] when its action may have run. */
    data class Diverged(
        override val done: Int,
        val expected: String,
        val seen: String,
        val executed: Boolean,
        val error: String?,
    ) : ReplayOutcome()

    /** Step [done] needs the user's confirmation, which only the model may ask for. */
    data class StoppedForConfirmation(override val done: Int) : ReplayOutcome()
}

/** Verbs whose action opens an app or a page, which counts as taking effect once it went through. */
val OPENS: Set<Verb> = setOf(Verb.LaunchApp, Verb.OpenLink, Verb.Navigate)

private val SCREEN_WRITES = OPENS + setOf(
    Verb.Tap, Verb.TypeText, Verb.ClearText, Verb.Scroll, Verb.Swipe, Verb.Back, Verb.PressKey,
    Verb.Upload, Verb.Tabs, Verb.ShareText,
)

/** Whether a call of [verb] acted on the screen: a screen action whose result says it went through. */
fun effectiveWrite(verb: Verb?, content: JsonObject): Boolean =
    verb in SCREEN_WRITES && content["ok"] == JsonPrimitive(true)

/** Turns a finished run into a route. */
object RouteRecorder {
    /**
     * The route of [goal] from the run's recorded action targets, or null when the run wrote
     * nothing or a write cannot be replayed (its screen was protected or unobserved, or its tool
     * is not routable).
     */
    fun record(goal: String, events: List<RunEvent>, now: Long, index: ToolIndex): Route? {
        val writes = events.filterIsInstance<RunEvent.ActionTarget>().filter { it.wrote }
        if (writes.isEmpty() || writes.any { it.protected || it.unobserved || index[it.tool]?.routable != true }) return null
        val steps = writes.map { RouteStep(it.tool, it.args, it.before, it.after, it.target) }
        return Route(UUID.randomUUID().toString(), goal.trim(), steps, steps.mapNotNull { it.before.packageName }.distinct(), updatedAt = now)
    }
}
