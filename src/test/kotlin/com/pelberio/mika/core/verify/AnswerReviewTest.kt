package com.pelberio.mika.core.verify

import com.pelberio.mika.Stubs
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Answers reviewed at the end of a run: grounded in the tools' observations, then read by a verifier (the stand-in LLM). */
class AnswerReviewTest {
    private class Book(override val risk: Risk) : AgentTool {
        override val verb: Verb? = null
        override val def = ToolDef("book", "Book a table.", mapOf("time" to str("When.")), listOf("time"))
        override suspend fun execute(args: Args, ctx: ToolContext) = ToolExecution(okObj { put("ref", 8812) },
            observations = listOf(Observation(ObsKind.Fact, "Table booked at ${args.str("time")}, ref 8812", title = "Booking")))
    }

    private val model = OpenAiCompatModel("http://127.0.0.1:${Stubs.port("stubs/llm/llm_stub.py", "--port", "0")}/v1", "sk-test",
        "stub-chat", Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())

    private fun run(risk: Risk, goal: String): Pair<TaskState.Succeeded, List<RunEvent>> = runBlocking {
        val events = mutableListOf<RunEvent>()
        val end = AgentLoop(model, ToolDispatcher(listOf(Book(risk))), emit = { events += it }, verifier = Verifier(model))
            .run(RunSpec(RunId("r1"), goal), RunInbox())
        end as TaskState.Succeeded to events
    }

    @Test
    fun anOutwardActIsVerifiedAndItsAnswerCitesTheObservation() {
        val (end, events) = run(Risk.Write, "Book a table\nbook {\"time\":\"19:30\"}\nverdict {\"verdict\":\"fail\",\"reason\":\"no confirmation shown\"}")
        assertTrue(end.reviewed)
        assertFalse(end.verified)
        assertEquals(listOf("no confirmation shown"), end.unconfirmed)
        assertEquals(listOf(AnswerSource(1, "book", "Booking", null, emptyList())), end.sources)
        assertEquals("fail", events.filterIsInstance<RunEvent.Verifier>().single().verdict)
    }

    @Test
    fun aReadOnlyRunIsGroundedWithoutTheVerifier() {
        // The answer's ref 8812 is in what the tool observed: grounded, so no verifier call and both flags hold.
        val (end, events) = run(Risk.Read, "Look it up\nbook {\"time\":\"19:30\"}\nverdict {\"verdict\":\"fail\",\"reason\":\"x\"}")
        assertTrue(end.reviewed && end.verified)
        assertTrue(events.none { it is RunEvent.Verifier })
    }

    @Test
    fun groundingMatchesNumbersOfTheEvidenceTheGoalOrToday() {
        val today = LocalDate.of(2026, 12, 16)
        val g = Grounding.check("Price for 2 people?", "It costs ¥1,299.50 for 2, today 12/16, seat 44.",
            listOf("Total 1299.5 CNY"), today)
        assertEquals(listOf("1299.5", "2", "12", "16", "44"), g.claims.map { it.value })
        assertEquals(listOf("44"), g.unmatched.map { it.value })
    }
}
