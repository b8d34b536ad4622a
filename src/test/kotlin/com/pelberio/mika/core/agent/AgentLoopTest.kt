package com.pelberio.mika.core.agent

import com.pelberio.mika.core.child.ChildAgentRunner
import com.pelberio.mika.core.general.AskUser
import com.pelberio.mika.core.general.EndNotDone
import com.pelberio.mika.core.general.HistoryRead
import com.pelberio.mika.core.general.MemorySearch
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.general.SpawnAgent
import com.pelberio.mika.core.general.Wait
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.record.RunSummary
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Agent runs against the stand-in LLM server (stubs/llm, OpenAI-compatible wire): its replies
 * follow the tool lines of the goal, then answer from the tool results.
 */
class AgentLoopTest {
    private class ScriptedModel(val next: (List<Message>, List<ToolSpec>) -> List<Part>) : ChatModel {
        override val name = "scripted"
        override val capabilities = Capabilities(toolCalls = true, vision = false, contextTokens = 32_000)
        override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>) =
            ModelReply(next(messages, tools), StopReason.EndTurn, null)
    }

    private object Weather : AgentTool {
        override val verb: Verb? = null
        override val risk = Risk.Read
        override val def = ToolDef("weather", "Current temperature of a city.", mapOf("city" to str("City name.")), listOf("city"))
        override suspend fun execute(args: Args, ctx: ToolContext) =
            ok { put("city", args.str("city")!!); put("celsius", 7) }
    }

    private fun stub(key: String = "sk-test", model: String = "stub-chat") = OpenAiCompatModel("http://127.0.0.1:$port/v1", key, model,
        Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())

    private fun results(messages: List<Message>) = messages.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()

    private fun spec(goal: String) = RunSpec(RunId("r1"), goal)

    @Test
    fun runCallsAToolAndAnswersFromItsResult() = runBlocking {
        var streamed = ""
        val loop = AgentLoop(stub(), ToolDispatcher(listOf(Weather)), onText = { streamed = it })
        val end = loop.run(spec("How warm is Oslo?\nweather {\"city\":\"Oslo\"}"), RunInbox())
        val answer = (end as TaskState.Succeeded).answer
        assertTrue(answer, answer.startsWith("Done. weather: ") && answer.contains("\"celsius\":7"))
        assertEquals(answer, streamed)
    }

    @Test
    fun badArgumentsAreFedBackAndEndNotDoneFailsTheRun() = runBlocking {
        val seen = mutableListOf<Part.ToolResult>()
        val model = ScriptedModel { messages, _ ->
            seen.clear(); seen += results(messages)
            when (seen.size) {
                0 -> listOf(Part.ToolCall("c1", "end_not_done", """{"message":"Shop closed","why":"x"}"""))
                else -> listOf(Part.ToolCall("c2", "end_not_done", """{"message":"Shop closed"}"""))
            }
        }
        val end = AgentLoop(model, ToolDispatcher(listOf(EndNotDone))).run(spec("Buy bread"), RunInbox())
        assertTrue(seen.single().isError)
        assertTrue(seen.single().content.contains("end_not_done does not take this argument"))
        assertEquals(TaskState.Failed("Shop closed", FailKind.GaveUp), end)
    }

    @Test
    fun stepLimitEndsARunThatNeverAnswers() = runBlocking {
        val goal = List(3) { "weather {\"city\":\"Oslo\"}" }.joinToString("\n")
        val end = AgentLoop(stub(), ToolDispatcher(listOf(Weather))).run(spec(goal).copy(maxSteps = 2), RunInbox())
        assertEquals(FailKind.StepLimit, (end as TaskState.Failed).kind)
    }

    @Test
    fun spawnAgentRunsAChildLoopAndTheParentAnswersFromItsResult() = runBlocking {
        val children = ChildAgentRunner({ AgentLoop(stub(), ToolDispatcher(emptyList())) }, { })
        val spec = spec("Find the price of bread\nspawn_agent {\"goal\":\"price of bread\"}")
        val tools = ToolDispatcher(listOf(SpawnAgent), ToolConfig(runSpec = spec, childHost = children))
        val answer = (AgentLoop(stub(), tools).run(spec, RunInbox()) as TaskState.Succeeded).answer
        assertTrue(answer, answer.contains("You said: price of bread") && answer.contains("\"ok\":true"))
    }

    @Test
    fun historyReadGivesTheModelAnEarlierTurnsNotes() = runBlocking {
        val records = object : RunRecords {
            override suspend fun summary(runId: String) = RunSummary(runId, "How warm is Oslo?", 0)
            override suspend fun events(runId: String) = listOf<RunEvent>(
                RunEvent.ModelReply(1, 1, "Looking up Oslo first", tool = "weather", acted = true))
        }
        val spec = spec("What did you do before?\nhistory_read {\"turn\":1}")
            .copy(priorTurns = listOf(Turn("How warm is Oslo?", "7 °C", "succeeded", runId = "r0")))
        val tools = ToolDispatcher(listOf(HistoryRead), ToolConfig(runSpec = spec, runRecords = records))
        val answer = (AgentLoop(stub(), tools).run(spec, RunInbox()) as TaskState.Succeeded).answer
        assertTrue(answer, answer.startsWith("Done. history_read: ") && answer.contains("Looking up Oslo first"))
    }

    @Test
    fun aLightStepThatWouldEndTheRunIsTakenOverByTheMainModel() = runBlocking {
        val events = mutableListOf<RunEvent>()
        val main = stub()
        val router = ModelRouter(main, stub(model = "stub-vision"))
        val loop = AgentLoop(main, ToolDispatcher(listOf(EndNotDone)), router = router,
            flags = SpeedFlags(lightSteps = true), emit = { events += it })
        val end = loop.run(spec("end_not_done {\"message\":\"Shop closed\"}"), RunInbox())
        assertEquals(TaskState.Failed("Shop closed", FailKind.GaveUp), end)
        val replies = events.filterIsInstance<RunEvent.ModelReply>()
        assertEquals(listOf("stub-vision" to "light_rejected", "stub-chat" to "main"), replies.map { it.model to it.role })
        assertTrue(events.any { it is RunEvent.State && it.name == "light_to_main" && it.detail == "end_not_done" })
    }

    @Test
    fun rateLimitsAreRetriedAndARejectedKeyEndsTheRunAtOnce() = runBlocking {
        val events = mutableListOf<RunEvent>()
        val busy = AgentLoop(stub("busy-2-loop"), ToolDispatcher(emptyList()), emit = { events += it })
        assertEquals(TaskState.Succeeded("You said: Hello", verified = false, reviewed = false), busy.run(spec("Hello"), RunInbox()))
        assertEquals(listOf("main rate_limited #1 0ms", "main rate_limited #2 0ms"),
            events.filterIsInstance<RunEvent.State>().filter { it.name == "model_retry" }.map { it.detail })

        events.clear()
        val refused = AgentLoop(stub("bad-key"), ToolDispatcher(emptyList()), emit = { events += it })
        assertEquals(StopRules.modelFailed(ModelError.Auth()), refused.run(spec("Hello"), RunInbox()))
        assertTrue(events.none { it is RunEvent.State })
    }

    @Test
    fun askUserEndsTheRunWaitingForTheAnswer() = runBlocking {
        val loop = AgentLoop(stub(), ToolDispatcher(listOf(AskUser, Weather)))
        val inbox = RunInbox()
        val goal = spec("Book a table\nask_user {\"question\":\"For how many?\",\"options\":[\"2\",\"4\"]}\n" +
            "weather {\"city\":\"Oslo\"}")
        val end = loop.run(goal, inbox)
        assertEquals(TaskState.WaitingInput("For how many?", listOf("2", "4")), end)
        // Run again with the answer, as TaskRun does: the run goes on from the question, not from the goal.
        inbox.steer("4")
        assertTrue(loop.run(goal, inbox) is TaskState.Succeeded)
    }

    @Test
    fun aMessageFromTheUserCutsAWaitShort() = runBlocking {
        val inbox = RunInbox()
        launch { delay(300); inbox.steer("I'm back") }
        val end = AgentLoop(stub(), ToolDispatcher(listOf(Wait))).run(spec("Wait for me\nwait {\"seconds\":60}"), inbox)
        val answer = (end as TaskState.Succeeded).answer
        assertTrue(answer, answer.contains("\"interrupted\":\"new_message\""))
    }

    @Test
    fun memorySearchFindsActiveMemoriesButNotPendingOnes() = runBlocking {
        val file = File.createTempFile("memory", ".json").apply { deleteOnExit() }
        val item = MemoryItem("m1", "用户点外卖不要香菜", MemoryKind.preference, MemoryStatus.active, listOf("香菜"))
        file.writeText(Json.encodeToString(ListSerializer(MemoryItem.serializer()),
            listOf(item, item.copy(id = "m2", content = "用户想要香菜种子", status = MemoryStatus.pending))))
        val config = ToolConfig(memory = MemoryStore(file), utterances = Utterances(emptyList()))
        val end = AgentLoop(stub(), ToolDispatcher(listOf(MemorySearch), config))
            .run(spec("What do I like?\nmemory_search {\"query\":\"香菜\"}"), RunInbox())
        val answer = (end as TaskState.Succeeded).answer
        assertTrue(answer, answer.contains("不要香菜") && !answer.contains("种子"))
    }

    companion object {
        private lateinit var server: Process
        private var port = 0

        @BeforeClass @JvmStatic
        fun startLlmStub() {
            server = ProcessBuilder("python3", File("stubs/llm/llm_stub.py").absolutePath, "--port", "0").start()
            port = server.inputStream.bufferedReader().readLine().removePrefix("listening ").trim().toInt()
        }

        @AfterClass @JvmStatic
        fun stopLlmStub() = server.destroy()
    }
}
