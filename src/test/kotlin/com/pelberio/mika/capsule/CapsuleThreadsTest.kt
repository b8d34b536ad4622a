package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.takeover.Takeover
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CapsuleThreadsTest {
    private fun card(key: String, conversation: String, runId: String?) = CardRun(
        CapsuleRun(key, conversation, TaskState.Running(1, "x"), Takeover.Stage.None, "goal $key", null, runId),
        CapsuleKind.Running, "line $key", 0, 0,
    )

    @Test
    fun theThreadShowsTheLastTurnsThenRunsNotStoredYet() {
        val turns = (1..3).map { PastTurn(Turn("ask $it", "answer $it", "done", runId = "r$it")) }
        val runs = listOf(card("a", "c1", "r3"), card("b", "c1", "r9"), card("c", "c2", null))
        val live = CapsuleThreads.liveTail(runs, "c1", turns.mapNotNull { it.turn.runId }.toSet())
        assertEquals(listOf("b"), live.map { it.run.key })

        val thread = CapsuleThreads.build(turns, 2, live, summarizing = setOf("r3")) { listOf("Maps") }
        assertEquals(listOf("ask 2", "ask 3", "goal b"), thread.items.map { it.ask })
        assertEquals(listOf(false, true, false), thread.items.map { it.summarizing })
        assertEquals("line b", thread.items.last().reply)
        assertEquals(listOf("Maps"), thread.items.last().places)
        assertTrue(thread.earlier)
    }

    @Test
    fun placesAreSitesAndAppsOnceEach() {
        fun act(target: String?) = RunEvent.Activity(0, 1, "tap", "Tap", target = target)
        val places = CapsuleThreads.places(
            listOf(act("网站 example.com"), act("com.example.maps"), act("网站 example.com"), act("(120, 40)"), act(null)),
        ) { if (it == "com.example.maps") "Maps" else it }
        assertEquals(listOf("example.com", "Maps"), places)
    }
}
