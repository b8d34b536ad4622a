package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RemoteTaskServiceTest {
    private class Tasks : RemoteTasks {
        var state: TaskState? = TaskState.Running(1)
        var open = true
        val answers = mutableListOf<String>()
        override fun start(goal: String, conversation: String?, requestId: String?) = error("unused")
        override fun get(id: String) = if (id == "t1") RemoteTask("t1", "mcp-c", "goal", 0L, state) else null
        override fun list(limit: Int) = emptyList<RemoteTask>()
        override fun answer(id: String, text: String) = open.also { if (it) answers += text }
        override fun steer(id: String, text: String): String? = null
        override fun cancel(id: String) = false
    }

    private val tasks = Tasks()
    private val service = RemoteTaskService(tasks, pollMs = 100)

    private fun code(block: () -> Unit): Any = try { block(); fail("no error"); Unit } catch (e: RemoteTaskError) {
        if (e is RemoteTaskError.General) e.code else e::class
    }

    /** A wait ends when the status moves and runs out unchanged otherwise. */
    @Test
    fun waitEndsOnChange() = runTest {
        val moved = launch {
            val w = service.wait("t1", 5)
            assertTrue(w.changed)
            assertEquals(RemoteStatus.WAITING_FOR_ANSWER, RemoteStatus.of(w.task.state))
        }
        advanceTimeBy(1_000)
        tasks.state = TaskState.WaitingInput("Which city?")
        moved.join()
        val still = service.wait("t1", 2)
        assertFalse(still.changed)
        assertEquals(RemoteTaskError.NoSuchTask::class, code { kotlinx.coroutines.runBlocking { service.wait("nope", 99) } })
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { kotlinx.coroutines.runBlocking { service.wait("t1", 51) } })
    }

    /** Only an open question takes an answer; a step on the phone and a closed question are refused. */
    @Test
    fun answerRules() {
        assertEquals(RemoteTaskError.Code.CONFLICT, code { service.answer("t1", "Paris") })
        tasks.state = TaskState.Held(GateReason("confirm", needsUser = true))
        assertEquals(RemoteTaskError.NeedsPhone::class, code { service.answer("t1", "Paris") })
        tasks.state = TaskState.WaitingInput("Which city?")
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.answer("t1", "   ") })
        assertEquals("t1", service.answer("t1", "  Paris "))
        assertEquals(listOf("Paris"), tasks.answers)
        tasks.open = false
        assertEquals(RemoteTaskError.QuestionClosed::class, code { service.answer("t1", "Rome") })
    }
}
