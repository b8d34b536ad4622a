package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Selector
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * An on-device screen a run drives (the phone, a web page): [id] as the model names it, and
 * [targetNote], how an approval there names where the action happens.
 */
class Surface(val id: String, val targetNote: String, port: ScreenPort) {
    val session = ScreenSession(port)
}

/** The run's hold on one screen: the port it acts through and the last reading of it. */
class ScreenSession(val port: ScreenPort?) {
    /** The last screen a tool read; null before the first read or after the page went away. */
    @Volatile var lastSnapshot: ScreenSnapshot? = null

    /** What the last aimed call aimed at, for routes: the element (null when none) and the screen around it. */
    @Volatile internal var target: Pair<Selector?, Anchors>? = null

    /** The screen was described by the vision model since it was last read. */
    @Volatile var described = false

    /** Points the vision model located on screenshots of this screen. */
    val located = LocatedPoints()

    /** The screen of the last aimed call was protected. */
    @Volatile internal var targetProtected = false

    /**
     * A numbered read of the screen, kept as [lastSnapshot]: its id and app, its elements when [tree], and a
     * screenshot when [screenshot].
     */
    suspend fun observe(tree: Boolean, screenshot: Boolean = true): ToolExecution {
        val port = port ?: error("this run has no screen")
        val snap = port.snapshot()
        lastSnapshot = snap
        described = false
        return ToolExecution(buildJsonObject {
            put("ok", true)
            put("snapshotId", snap.snapshotId)
            snap.packageName?.let { put("packageName", it) }
            if (tree) putJsonArray("elements") {
                snap.elements.forEach { e -> addJsonObject { put("ref", e.ref); put("role", e.role); put("name", e.name) } }
            }
        }, images = if (screenshot) listOf(port.screenshotPng()) else emptyList())
    }

    /** The screen as it is now, without a numbered read; null when there is no screen or it cannot be read. */
    suspend fun peek(): ScreenSnapshot? = try {
        port?.peek()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

/** The run's screens, and the one its screen tools act on: the latest one aimed at, else the first. */
class ScreenFocus(val surfaces: List<Surface>) {
    @Volatile private var aimed: Surface? = null

    fun get(id: String): Surface? = surfaces.firstOrNull { it.id == id }

    val current: Surface? get() = aimed ?: surfaces.firstOrNull()

    /** Makes [id] the screen later calls act on; an unknown id changes nothing. */
    fun aim(id: String?) {
        get(id ?: return)?.let { aimed = it }
    }

    val session: ScreenSession get() = current?.session ?: NONE

    private companion object {
        val NONE = ScreenSession(null)
    }
}

val ToolContext.focus: ScreenFocus get() = screens

val ToolContext.session: ScreenSession get() = screens.session

val ToolContext.lastSnapshot: ScreenSnapshot? get() = session.lastSnapshot

/**
 * The app or site an approval names: [app] as the model gave it, followed by the package or host of
 * the screen last read when [app] does not name it already.
 */
fun confirmTarget(ctx: ToolContext, app: String): String {
    val snap = ctx.lastSnapshot ?: return app
    val where = snap.web?.url?.let { runCatching { URI(it).host }.getOrNull() } ?: snap.packageName ?: return app
    return if (app.contains(where, ignoreCase = true)) app else "$app ($where)"
}
