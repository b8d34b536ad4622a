package com.pelberio.mika.core.run

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RunRuntimeTest {
    /** A steer cuts a wait short; without one (or outside a run) the wait runs to its end. */
    @Test
    fun steerCutsWait() = runBlocking {
        assertEquals(1, waitOrSteer { delay(10); 1 })
        val inbox = RunInbox()
        withContext(inbox) {
            assertEquals(2, waitOrSteer { delay(10); 2 })
            val waiting = async { waitOrSteer { awaitCancellation() } }
            delay(20)
            inbox.steer("stop that")
            assertNull(waiting.await())
            assertNull("a steer not yet taken still cuts waits", waitOrSteer { 3 })
            inbox.drain()
            assertEquals(4, waitOrSteer { 4 })
        }
    }

    /** Runs survive a restart; unfinished ones not still live come back Interrupted. */
    @Test
    fun storedRunsSurviveAndInterrupt() {
        val file = File(Files.createTempDirectory("runs").toFile(), "runs.json")
        val store = FileRunStore(file)
        store.save(StoredRun(RunId("a"), RunPhase.Running, "t1", "goal a"))
        store.save(StoredRun(RunId("b"), RunPhase.Running, "t1", "goal b", inFlight = true))
        store.save(StoredRun(RunId("c"), RunPhase.Ended, "t2", "goal c"))

        val reopened = FileRunStore(file)
        assertEquals(listOf(RunId("b")), reopened.interruptUnfinished(setOf(RunId("a"))).map { it.id })
        assertEquals(RunPhase.Interrupted, FileRunStore(file).get(RunId("b"))!!.phase)
        assertEquals(RunPhase.Running, FileRunStore(file).get(RunId("a"))!!.phase)
    }

    /** A delivery is sent once; a retry after a send that may have gone out reports Uncertain, never resends. */
    @Test
    fun outboxSendsOnce() = runBlocking {
        var sent = 0
        val channel = object : Channel {
            override val id = "local"
            override fun isAlive(peer: ChannelPeer) = true
            override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome { sent++; return SendOutcome.Delivered }
        }
        val store = MemoryOutboxStore()
        val outbox = Outbox(store)
        val peer = ChannelPeer("local", "me", "t1")
        val result = Delivery.Result("d1", "t1", "done", title = "Mika")
        assertEquals(DeliveryState.Delivered, outbox.deliver(channel, peer, result).state)
        assertEquals(DeliveryState.Delivered, outbox.deliver(channel, peer, result).state)
        store.save(DeliveryRecord(peer, Delivery.Notice("n1", "t1", "x"), DeliveryState.Attempting))
        assertEquals(DeliveryState.Uncertain, outbox.deliver(channel, peer, Delivery.Notice("n1", "t1", "x")).state)
        assertEquals(1, sent)
    }
}
