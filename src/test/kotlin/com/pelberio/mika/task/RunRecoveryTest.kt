package com.pelberio.mika.task

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.FileRunStore
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.i18n.initI18n
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs a dead process left unfinished are settled by the next one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunRecoveryTest {
    private val dir = Files.createTempDirectory("recovery").toFile()
    private val sent = mutableListOf<Delivery>()
    private val channel = object : Channel {
        override val id = "local"
        override fun isAlive(peer: ChannelPeer) = true
        override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
            sent += delivery
            return SendOutcome.Delivered
        }
    }
    private val booked = mutableListOf<String>()
    private val triggers = object : TriggerOutcomes {
        override fun interrupted(key: String, reason: String) { booked += "interrupted $key" }
        override fun actionFailed(key: String, reply: String) { booked += "failed $key" }
        override fun delivered(key: String) { booked += "delivered $key" }
    }

    /**
     * A run cut off mid-way gets an "interrupted" turn and notice; a run whose reply was saved but
     * not yet delivered has it delivered and ends; a run the new process holds is left running.
     */
    @Test
    fun recoveryAfterProcessDeathMarksUnfinishedRunsInterrupted() {
        initI18n(ApplicationProvider.getApplicationContext())
        val file = dir.resolve("runs.json")
        FileRunStore(file).apply {
            save(StoredRun(RunId("cut"), RunPhase.Running, "c1", "Book a table", inFlight = true))
            save(StoredRun(RunId("told"), RunPhase.Running, "c2", "Weather", reply = "7 °C", deliveryId = "result:told",
                triggerWindowKey = "w1", runSucceeded = true))
            save(StoredRun(RunId("live"), RunPhase.Running, "c3", "Still going"))
        }
        val conversations = ConversationStore(dir.resolve("conversations"))
        // The next process reads the same file; runBlocking waits for the settle passes it starts.
        val store = FileRunStore(file)
        val flipped = runBlocking {
            val recovery = RunRecovery(store, Outbox(), channel, triggers, conversations, this)
            recovery.recover(setOf(RunId("live"))).also {
                // A second pass finds everything told already.
                recovery.settleInterrupted()
            }
        }
        assertEquals(setOf("cut", "told"), flipped.map { it.id.value }.toSet())
        assertEquals(RunPhase.Interrupted, store.get(RunId("cut"))?.phase)
        assertEquals(RunPhase.Ended, store.get(RunId("told"))?.phase)
        assertEquals(RunPhase.Running, store.get(RunId("live"))?.phase)
        val turn = conversations.turns("c1").single()
        assertEquals("failed" to "interrupted:cut", turn.status to turn.runId)
        // One notice for the cut run and the saved reply for the other, each once.
        assertEquals(listOf("interrupted:cut", "result:told"), sent.map { it.id }.sorted())
        assertTrue((sent.single { it.id == "result:told" } as Delivery.Result).recovered)
        assertEquals(listOf("interrupted w1", "delivered w1"), booked)
    }
}
