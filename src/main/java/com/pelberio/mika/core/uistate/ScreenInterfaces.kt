package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Selector
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A screen tool's target as named by the model, resolved on the screen: new [args] and a [note] for the result, or a failure. */
sealed class Described {
    class Resolved(val args: JsonObject, val note: JsonObject?) : Described()

    class Failed(val result: ToolExecution) : Described()
}

/** The screen side of a run's tool calls: app access, targets, and what a call aimed at. */
class ScreenInterfaces internal constructor(private val tools: ToolDispatcher) {
    private val session: ScreenSession get() = tools.context.session

    /** Throws [com.pelberio.mika.core.access.AppAccessDenied] when a screen tool [decl] may not act on the app in front. */
    suspend fun checkAppAccess(decl: AgentTool?, after: Boolean = false) {
        if (decl != null) session.port?.checkAppAccess()
    }

    /**
     * Resolves a screen tool's `element` argument (an element's visible name, with an optional role) to the
     * ref of the one element on the last read screen that has it; a name that fits no element or several is
     * a failure. Null when the call names no element. The element aimed at is remembered for routes.
     */
    fun described(decl: AgentTool?, args: JsonObject): Described? {
        if (decl == null) return null
        val snap = session.lastSnapshot
        val ref = str(args, "ref")
        val name = str(args, "element")
        val target = when {
            ref != null -> snap?.takeIf { it.snapshotId == str(args, "snapshotId") }?.elements?.firstOrNull { it.ref == ref }
            name != null && snap != null -> {
                val role = str(args, "role")
                val hits = snap.elements.filter { it.name.trim() == name.trim() && (role == null || it.role == role) }
                if (hits.size != 1) return Described.Failed(fail(if (hits.isEmpty()) "element_not_found" else "element_ambiguous",
                    "\"$name\" names ${hits.size} elements on the screen; use ref+snapshotId from the latest read."))
                hits.single()
            }
            else -> null
        }
        session.target = snap?.let { s -> target?.let { selector(s, it) } to anchors(s) }
        session.targetProtected = snap?.protected == true
        if (name == null || target == null || snap == null) return null
        val resolved = JsonObject(args - "element" - "role" + ("ref" to JsonPrimitive(target.ref)) +
            ("snapshotId" to JsonPrimitive(snap.snapshotId)))
        return Described.Resolved(resolved, JsonObject(mapOf("element" to JsonPrimitive(target.name))))
    }

    suspend fun peek(): ScreenSnapshot? = session.peek()

    /** The screen read [args] names by its snapshotId, when it is the last one read. */
    fun snapshotFor(decl: AgentTool?, args: JsonObject): ScreenSnapshot? =
        session.lastSnapshot?.takeIf { decl != null && it.snapshotId == str(args, "snapshotId") }

    /** The element the last call aimed at (null when it named none) and the screen around it; null before any. */
    fun lastActionTarget(): Pair<Selector?, Anchors>? = session.target

    fun lastActionProtected(): Boolean = session.targetProtected

    fun anchorsAfter(snapshot: ScreenSnapshot): Anchors = anchors(snapshot)

    private fun anchors(s: ScreenSnapshot) =
        Anchors(s.packageName, s.elements.map { it.name.trim() }.filter { it.isNotEmpty() }.distinct().take(ANCHOR_TEXTS))

    private fun selector(s: ScreenSnapshot, e: UiElement): Selector {
        val same = s.elements.filter { it.role == e.role && it.resourceId == e.resourceId && it.name.trim() == e.name.trim() }
        return Selector(e.name.trim(), e.role, e.resourceId, same.size == 1, e.bounds, same.indexOf(e))
    }

    private fun str(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val ANCHOR_TEXTS = 8
    }
}

val ToolDispatcher.interfaces: ScreenInterfaces get() = ScreenInterfaces(this)
