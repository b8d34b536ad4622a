package com.pelberio.mika.core.replay

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.ToolInfo
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.replay.FileRouteStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Recording a run as a route, saving it, and choosing it again for a task. */
class RouteTest {
    private class Tool(override val name: String, override val routable: Boolean) : ToolInfo {
        override val verb: Verb? = Verb.Tap
        override val batchable = false
        override val label: String? = null
        override val capability: String? = null
    }

    private val index = ToolIndex(listOf(Tool("phone_tap", true), Tool("phone_run", false)))
    private val store = FileRouteStore(File(Files.createTempDirectory("routes").toFile(), "routes.json"))

    private fun target(tool: String, pkg: String, wrote: Boolean = true, protected: Boolean = false) = RunEvent.ActionTarget(
        0, 1, tool, """{"ref":"@e1"}""", null, Anchors(pkg, listOf("Home")), Anchors(pkg, listOf("Cart")), wrote, protected = protected)

    @Test
    fun recordedRoutesAreSavedAndChosenForTheirGoal() {
        // Only writes become steps; a protected screen or a tool that cannot be replayed records nothing.
        val route = RouteRecorder.record(" Order {1} tea ", listOf(target("phone_tap", "com.shop"), target("phone_tap", "com.x", wrote = false)), 5, index)!!
        assertEquals(listOf("com.shop"), route.packages)
        assertEquals(1, route.steps.size)
        assertNull(RouteRecorder.record("g", listOf(target("phone_tap", "a", protected = true)), 5, index))
        assertNull(RouteRecorder.record("g", listOf(target("phone_run", "a")), 5, index))
        assertNull(RouteRecorder.record("g", emptyList(), 5, index))

        store.putReplacing(route.copy(pinnedPackageVersions = mapOf("com.shop" to "2.0")))
        store.putReplacing(route.copy(id = "newer", pinnedPackageVersions = mapOf("com.shop" to "2.0")))
        assertEquals(listOf("newer"), store.all().map { it.id })

        var installed: String? = "2.0"
        val matcher = RouteMatcher(store) { installed }
        assertEquals(RouteChoice(store.all().single(), listOf("green")), matcher.choose("Order  green tea"))
        assertNull(matcher.choose("Order tea"))
        // An updated app, or a route put out of use, is not replayed.
        installed = "2.1"
        assertNull(matcher.choose("Order green tea"))
        installed = "2.0"
        store.update("newer") { it.copy(disabled = true) }
        assertNull(matcher.choose("Order green tea"))
        store.clear()
        assertEquals(0, store.count())
    }
}
