package com.pelberio.mika.task

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteTaskReceiptsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun receiptLifecycle() {
        val receipts = RemoteTaskReceipts(context, "receipts-test.db")
        val now = System.currentTimeMillis()
        receipts.insert(RemoteTask("a", "mcp-x", "book a table", now, null), newChat = true)
        assertNull(receipts.find("a", "book a table", null)!!.state)
        // The same request id with another goal is a different request.
        val clash = runCatching { receipts.find("a", "order food", null) }.exceptionOrNull() as RemoteTaskError
        assertEquals(RemoteTaskError.Code.CONFLICT, clash.code)

        assertTrue(receipts.claimStart("a"))
        assertFalse("only one start may claim it", receipts.claimStart("a"))
        val lost = TaskState.Failed("never started", FailKind.Environment)
        assertFalse("a claimed task is not failed as lost", receipts.finish("a", lost, emptyList(), onlyUnclaimed = true))
        val done = TaskState.Succeeded("Table at 8", artifacts = listOf("/x"))
        assertTrue(receipts.finish("a", done, listOf(RemoteSteer("m1", "applied"))))
        assertFalse("the first result stands", receipts.finish("a", TaskState.Cancelled, emptyList()))

        val stored = receipts.find("a")!!
        assertEquals(done.copy(artifacts = emptyList()), stored.state)
        assertEquals(listOf(RemoteSteer("m1", "applied")), stored.steers)

        // A task a dead process left unfinished is recorded as interrupted when the store opens again.
        receipts.insert(RemoteTask("b", "mcp-y", "call mum", now, null), newChat = false)
        receipts.close()
        val state = RemoteTaskReceipts(context, "receipts-test.db").find("b")!!.state as TaskState.Failed
        assertEquals(FailKind.Interrupted, state.kind)
    }
}
