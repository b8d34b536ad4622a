package com.pelberio.mika.task

import com.pelberio.mika.core.run.MemoryRunStore
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.uistate.AppWait
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskCenterTest {
    private class Run(val conversation: String, val key: String)

    private val store = MemoryRunStore()
    private val resources = ResourceScheduler()
    private var n = 0
    private val center = TaskCenter<Run>(
        { ParallelLimit(2, null) }, { it.conversation }, { it.key }, store, resources,
        { conversation, _ -> Run(conversation, "r${++n}") },
    )

    private fun start(conversation: String, patient: Boolean = false) = center.tryStart(conversation, "goal", patient)

    /** One run per conversation, queueing behind the limit, and the next queued run starting as one ends. */
    @Test
    fun startQueueAndLimit() {
        val a = (start("c1") as StartResult.Started).run
        assertEquals(StartResult.AlreadyRunningInConversation, start("c1"))
        val behindA = start("c1", patient = true) as StartResult.Queued
        assertEquals(1, behindA.position)
        val b = (start("c2") as StartResult.Started).run
        val c = start("c3") as StartResult.Queued
        assertEquals(2, c.position)
        assertEquals(listOf(a, b), center.running())
        assertEquals(RunPhase.Running, store.get(RunId(c.run.key))?.phase)

        // b's slot goes to c: behindA still waits for its conversation's run a.
        assertEquals(listOf(c.run), center.onEnded(b))
        assertEquals(listOf(behindA.run), center.queued())
        assertEquals(listOf(behindA.run), center.onEnded(a))
        assertTrue(center.queued().isEmpty())
    }

    /** A message for a busy conversation is held until its run ends; one per conversation at a time. */
    @Test
    fun heldMessagesWaitForTheirConversation() {
        val a = (start("c1") as StartResult.Started).run
        assertTrue(center.deferOrStart("c2", "free"))
        assertFalse(center.deferOrStart("c1", "first"))
        assertFalse(center.deferOrStart("c1", "second"))
        assertTrue(center.takeReady().isEmpty())
        center.onEnded(a)
        assertEquals(listOf("c1" to "first"), center.takeReady())
        assertEquals(listOf("c1" to "second"), center.takeReady())
    }

    /** A cancelled queued run leaves the queue and its record ends; a running one is not taken. */
    @Test
    fun cancelOnlyQueued() {
        val a = (start("c1") as StartResult.Started).run
        val q = (start("c1", patient = true) as StartResult.Queued).run
        assertFalse(center.cancelIfQueued(a))
        assertTrue(center.cancelIfQueued(q))
        assertEquals(RunPhase.Ended, store.get(RunId(q.key))?.phase)
        assertTrue(center.onEnded(a).isEmpty())
    }

    /** One run per app: a second run is refused until the holder ends or stops being active. */
    @Test
    fun appsAreHeldByOneRunning() {
        val a = (start("c1") as StartResult.Started).run
        val b = (start("c2") as StartResult.Started).run
        assertTrue(center.reserve("com.shop", a.key) { true })
        assertFalse(center.reserve("com.shop", b.key) { true })
        assertTrue("a holder no longer on the app does not block", center.appFree("com.shop", b.key) { false })
        center.onEnded(a)
        assertTrue(center.reserve("com.shop", b.key) { true })
    }

    /** Two runs each waiting for the other's app would deadlock: the second wait is refused at once. */
    @Test
    fun crossedWaitsAreRefused() = runBlocking {
        val a = (start("c1") as StartResult.Started).run
        val b = (start("c2") as StartResult.Started).run
        center.reserve("p1", a.key) { true }
        center.reserve("p2", b.key) { true }
        val first = async { center.awaitApp("p1", b.key, 5_000) { center.appFree("p1", b.key) { true } } }
        delay(50)
        assertEquals(AppWait.WouldDeadlock, center.awaitApp("p2", a.key, 5_000) { false })
        center.onEnded(a)
        assertEquals(AppWait.Free, first.await())
    }
}
