package com.pelberio.mika.core.agent

import com.pelberio.mika.core.child.ChildAgentRunner
import com.pelberio.mika.core.general.EndNotDone
import com.pelberio.mika.core.general.SpawnAgent
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Agent runs against a scripted model: each reply is computed from the messages it is sent. */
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

    private fun results(messages: List<Message>) = messages.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()

    private fun spec(goal: String) = RunSpec(RunId("r1"), goal)

    @Test
    fun runCallsAToolAndAnswersFromItsResult() = runBlocking {
        var offered = emptyList<String>()
        val model = ScriptedModel { messages, tools ->
            offered = tools.map { it.name }
            val done = results(messages)
            if (done.isEmpty()) listOf(Part.ToolCall("c1", "weather", """{"city":"Oslo"}"""))
            else listOf(Part.Text("It is ${Regex("\"celsius\":(\\d+)").find(done.single().content)!!.groupValues[1]} °C in Oslo."))
        }
        val end = AgentLoop(model, ToolDispatcher(listOf(Weather))).run(spec("How warm is Oslo?"), RunInbox())
        assertEquals(listOf("weather"), offered)
        assertEquals(TaskState.Succeeded("It is 7 °C in Oslo."), end)
    }

    @Test
    fun badArgumentsAreFedBackAndEndNotDoneFailsTheRun() = runBlocking {
        val model = ScriptedModel { messages, _ ->
            when (results(messages).size) {
                0 -> listOf(Part.ToolCall("c1", "end_not_done", """{"message":"Shop closed","why":"x"}"""))
                else -> listOf(Part.ToolCall("c2", "end_not_done", """{"message":"Shop closed"}"""))
            }
        }
        val seen = mutableListOf<Part.ToolResult>()
        val recording = ScriptedModel { messages, tools -> seen.clear(); seen += results(messages); model.next(messages, tools) }
        val end = AgentLoop(recording, ToolDispatcher(listOf(EndNotDone))).run(spec("Buy bread"), RunInbox())
        assertTrue(seen.single().isError)
        assertTrue(seen.single().content.contains("end_not_done does not take this argument"))
        assertEquals(TaskState.Failed("Shop closed", FailKind.GaveUp), end)
    }

    @Test
    fun stepLimitEndsARunThatNeverAnswers() = runBlocking {
        val model = ScriptedModel { _, _ -> listOf(Part.ToolCall("c", "weather", """{"city":"Oslo"}""")) }
        val end = AgentLoop(model, ToolDispatcher(listOf(Weather))).run(spec("Loop").copy(maxSteps = 3), RunInbox())
        assertEquals(FailKind.StepLimit, (end as TaskState.Failed).kind)
    }

    @Test
    fun spawnAgentRunsAChildLoopAndTheParentAnswersFromItsResult() = runBlocking {
        val child = ScriptedModel { messages, _ -> listOf(Part.Text("Child read: " + (messages.first().parts.single() as Part.Text).text)) }
        val children = ChildAgentRunner({ AgentLoop(child, ToolDispatcher(emptyList())) }, { })
        val parent = ScriptedModel { messages, _ ->
            val done = results(messages)
            if (done.isEmpty()) listOf(Part.ToolCall("c1", "spawn_agent", """{"goal":"price of bread"}"""))
            else listOf(Part.Text(done.single().content))
        }
        val spec = spec("Find the price of bread")
        val tools = ToolDispatcher(listOf(SpawnAgent), ToolConfig(runSpec = spec, childHost = children))
        val answer = (AgentLoop(parent, tools).run(spec, RunInbox()) as TaskState.Succeeded).answer
        assertTrue(answer, answer.contains("Child read: price of bread") && answer.contains("\"ok\":true"))
    }
}
