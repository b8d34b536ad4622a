package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The port of the screen the run's screen tools act on. */
val ToolContext.screen: ScreenPort get() = session.port ?: error("this run has no screen")

/** Whether the screen was described by the vision model since it was last read (coordinate taps then name their target). */
val ToolContext.described: Boolean get() = session.described

/** Points the vision model located on the screen, by their `@vN` ref. */
val ToolContext.located: LocatedPoints get() = session.located

/** What is known of each located ref: what it is and whether its point was checked. */
val ToolContext.locatedInfo: Map<String, LocatedInfo> get() = session.located.info

/** The last screen read, or a new read when there is none. */
suspend fun ToolContext.lastOrSnapshot(): ScreenSnapshot =
    session.lastSnapshot ?: screen.snapshot().also { session.lastSnapshot = it }

/** A point on the 0-999 grid. */
data class GridPoint(val x: Int, val y: Int)

/** [target]: what the located point is; [unverified]: its point was not checked against the screen. */
data class LocatedInfo(val target: String?, val unverified: Boolean)

/** Points located on screenshots, each with the screenshot's average hash to tell when the screen moved on. */
class LocatedPoints {
    private val points = HashMap<String, Triple<String, GridPoint, Long>>()
    private val infos = HashMap<String, LocatedInfo>()

    val info: Map<String, LocatedInfo> get() = synchronized(this) { HashMap(infos) }

    /** The point of [ref] located on the read [snapshotId] and the hash of that screenshot; null when unknown there. */
    fun get(ref: String, snapshotId: String): Pair<GridPoint, Long>? = synchronized(this) {
        points[ref]?.takeIf { it.first == snapshotId }?.let { it.second to it.third }
    }

    fun put(ref: String, snapshotId: String, point: GridPoint, hash: Long, info: LocatedInfo) = synchronized(this) {
        points[ref] = Triple(snapshotId, point, hash)
        infos[ref] = info
    }
}

/** An action's result as the model reads it: ok with what was observed, or the failure's reason. */
fun action(ctx: ToolContext, result: ActionResult): ToolExecution = when (result) {
    is ActionResult.Failed -> fail(result.reason, result.hint)
    is ActionResult.Ok -> {
        // A screen that took the action holds new refs: the last read no longer describes it.
        if (result.changed != false) ctx.session.lastSnapshot = null
        ToolExecution(buildJsonObject {
            put("ok", true)
            result.changed?.let { put("changed", it) }
            result.navigatedUrl?.let { put("navigated", it) }
            result.relocatedTo?.let { put("relocatedTo", it) }
            result.verification?.let { put("verification", it.name.lowercase()) }
            result.note?.let { put("note", it) }
            (result.hint ?: result.guidance)?.let { put("hint", it) }
        }, changed = result.changed)
    }
}

/** [action] as the tools call it, on their context. */
@JvmName("actionOf")
fun ToolContext.action(result: ActionResult): ToolExecution = action(this, result)

/**
 * Runs [block] with the ref+snapshotId the port acts on; a ref that the read it names does not hold fails as
 * not found before the screen is touched.
 */
suspend fun withPortRef(
    ctx: ToolContext,
    target: Pair<String, String>,
    block: suspend (Pair<String, String>) -> ToolExecution,
): ToolExecution {
    val read = ctx.session.lastSnapshot?.takeIf { it.snapshotId == target.second }
    if (read != null && read.elements.none { it.ref == target.first }) {
        return ToolExecution(JsonObject(mapOf("ok" to JsonPrimitive(false), "error" to JsonPrimitive("ref_not_found"),
            "message" to JsonPrimitive("${target.first} is not on the screen read ${target.second}."))))
    }
    return block(target)
}
