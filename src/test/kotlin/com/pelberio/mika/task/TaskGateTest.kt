package com.pelberio.mika.task

import com.pelberio.mika.core.agent.TaskState
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TaskGateTest {
    /** A step that leaves the phone alone skips the shell gate, but a locked screen still holds it until unlock. */
    @Test
    fun lockedScreenHoldsEvenOffPhoneSteps() = runBlocking {
        val locked = MutableStateFlow(true)
        val gate = TaskGate(locked, MutableStateFlow(false)) { true }
        val seen = mutableListOf<TaskState?>()
        val passing = async { gate.pass(phone = { false }) { seen += it } }
        delay(50)
        assertFalse(passing.isCompleted)
        assertEquals(listOf<TaskState?>(TaskState.Held(TaskGate.LOCKED)), seen)
        locked.value = false
        passing.await()
        assertEquals(null, seen.last())
    }
}
