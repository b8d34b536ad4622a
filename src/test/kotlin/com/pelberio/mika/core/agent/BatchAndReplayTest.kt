package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.replay.RouteStep
import com.pelberio.mika.core.replay.Selector
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.replay.FileRouteStore
import java.io.File
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** do_steps batches and route replays, run through the action executor on a stand-in phone screen. */
class BatchAndReplayTest {
    private val events = mutableListOf<RunEvent>()
    private val sink = object : RunSink { override fun event(e: RunEvent) { events += e } }

    /** A phone showing a menu button; tapping it opens the settings page. */
    private class Phone : ScreenPort {
        val taps = mutableListOf<String>()
        private fun el(ref: String, name: String) = UiElement(ref, "button", name, null, listOf(0, 0, 100, 40), 50, 20)
        override suspend fun snapshot() = if (taps.isEmpty()) ScreenSnapshot("s1", "com.app", listOf(el("@e1", "Menu")), 1080, 2400)
            else ScreenSnapshot("s2", "com.app", listOf(el("@e1", "Settings")), 1080, 2400)
        override suspend fun tapRef(ref: String, snapshotId: String): ActionResult { taps += "$ref/$snapshotId"; return ActionResult.Ok(changed = true) }
        override suspend fun listApps() = emptyList<Pair<String, String>>()
        override suspend fun tapXY(x: Int, y: Int) = ActionResult.Ok()
        override suspend fun typeText(ref: String?, snapshotId: String?, text: String) = ActionResult.Ok()
        override suspend fun clearText(ref: String?, snapshotId: String?) = ActionResult.Ok()
        override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean) = ActionResult.Ok()
        override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) = ActionResult.Ok()
        override suspend fun back() = ActionResult.Ok()
        override suspend fun pressKey(keyCode: Int) = ActionResult.Ok()
        override suspend fun openApp(packageName: String, cold: Boolean) = ActionResult.Ok()
        override suspend fun screenshotPng() = ByteArray(32)
        override suspend fun waitStable(timeoutMs: Long) = true
    }

    private class PhoneCap(port: ScreenPort, private val tools: List<AgentTool>) : Capability {
        override val id = "phone"
        override val surface = Surface("phone", "the app's name", port)
        override fun tools() = tools
        override fun status() = CapabilityStatus.Available
    }

    private object Elements : AgentTool {
        override val verb = Verb.ListElements
        override val risk = Risk.Read
        override val capability = "phone"
        override val def = ToolDef("phone_elements", "Read the screen.")
        override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
            val snap = ctx.session.port!!.snapshot().also { ctx.session.lastSnapshot = it }
            return ok { put("snapshotId", snap.snapshotId); put("elements", JsonArray(snap.elements.map { JsonPrimitive(it.name) })) }
        }
    }

    private object Tap : AgentTool {
        override val verb = Verb.Tap
        override val risk = Risk.Write
        override val capability = "phone"
        override val batchable = true
        override val routable = true
        override val def = ToolDef("phone_tap", "Tap.", mapOf("ref" to str("Ref."), "snapshotId" to str("Read.")))
        override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
            val r = ctx.session.port!!.tapRef(args.str("ref")!!, args.str("snapshotId")!!) as ActionResult.Ok
            return ToolExecution(JsonObject(mapOf("ok" to JsonPrimitive(true), "changed" to JsonPrimitive(r.changed == true))), changed = r.changed)
        }
    }

    /** A batchable step that writes a note, or fails when told to. */
    private class Note(val notes: MutableList<String>) : AgentTool {
        override val verb = Verb.TypeText
        override val risk = Risk.Write
        override val batchable = true
        override val def = ToolDef("note", "Note.", mapOf("text" to str("Text.")))
        override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
            val text = args.str("text")!!
            if (text == "boom") return fail("write_failed", "could not write")
            notes += text
            return ok { put("written", text) }
        }
    }

    private fun dispatcher(tools: List<AgentTool>, config: ToolConfig = ToolConfig()) = ToolDispatcher(tools, config)

    private fun executor(tools: ToolDispatcher, guards: OperationGuards = OperationGuards()) =
        ActionExecutor(tools, guards, null, {}, ActionRecorder(sink))

    @Test
    fun aBatchRunsItsStepsInOrderAndStopsAtTheFirstFailure() = runTest {
        val notes = mutableListOf<String>()
        val tools = dispatcher(listOf(Note(notes)))
        val (steps, refusal) = BatchRunner.parse(
            """{"steps":[{"tool":"note","args":{"text":"a"}},{"tool":"note","args":{"text":"boom"}},{"tool":"note","args":{"text":"c"}}]}""",
            setOf("note"), listOf("note"))
        assertEquals(null, refusal)
        val guards = OperationGuards()
        val result = BatchRunner(tools, guards, executor(tools, guards)).run(steps!!, "c1", 1).content
        assertEquals(listOf("a"), notes)
        assertEquals(JsonPrimitive(1), result["completed"])
        assertEquals(JsonPrimitive(3), result["total"])
        assertEquals(JsonPrimitive("write_failed"), result["reason"])
        assertEquals(2, (result["steps"] as JsonArray).size)
    }

    @Test
    fun aSavedRouteIsReplayedAndHandsTheScreenBack() = runTest {
        val file = File.createTempFile("routes", ".json").apply { delete(); deleteOnExit() }
        val store = FileRouteStore(file)
        val step = RouteStep("phone_tap", """{"ref":"@e9","snapshotId":"old"}""", Anchors("com.app", listOf("Menu")),
            Anchors("com.app", listOf("Settings")), Selector("Menu", "button", null, true, listOf(0, 0, 100, 40), 0))
        store.putReplacing(Route("r1", "Open settings", listOf(step), listOf("com.app"), updatedAt = 0))
        val phone = Phone()
        val tools = dispatcher(listOf(Elements, Tap), ToolConfig(capabilities = listOf(PhoneCap(phone, listOf(Elements, Tap)))))
        val boards = mutableListOf<TaskState.Running>()
        val replay = RouteReplay(RouteMatcher(store) { null }, tools, {}, { boards += it }, { events += it }, { 5L })
        val history = mutableListOf<Message>()

        replay.run("Open settings", history, executor(tools), ContextBuilder(), StepTrack())

        assertEquals(listOf("@e1/s1"), phone.taps)
        assertTrue(events.any { it is RunEvent.Replay && it.matched })
        val said = history.flatMap { it.parts }.filterIsInstance<Part.Text>().joinToString { it.text }
        assertTrue(said, said.contains("All 1 steps") && said.contains("phone_tap 「Menu」"))
        assertTrue(history.flatMap { it.parts }.filterIsInstance<Part.ToolResult>().single().content.contains("Settings"))
        assertEquals(5L, store.all().single().updatedAt)
    }
}
