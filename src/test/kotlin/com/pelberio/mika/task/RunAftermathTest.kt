package com.pelberio.mika.task

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.MemoryViewModel
import com.pelberio.mika.ui.RunTimelineViewModel
import com.pelberio.mika.ui.TimelineUi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a run behind the licence gate leaves when the task service has delivered it: its judgement, a skill, its files. */
@RunWith(RobolectricTestRunner::class)
class RunAftermathTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val turns get() = ConversationStore.shared(app)

    /** Starts [goal] in a new conversation through the service and waits until [done]; the conversation's id and the run. */
    private fun run(goal: String, done: (String, TaskRun) -> Boolean): Pair<String, TaskRun> = BehindTheGate(app).use { gate ->
        // The workspace's files are the host's; no command runs, so no launcher is needed.
        SandboxState.get(app).set(SandboxStatus.Ready(false, "x86_64", "test"))
        val cid = app.conversations.newConversation()
        val run = gate.start(goal, cid)
        gate.until({ run.state.value }) { done(cid, run) }
        cid to run
    }

    @Test
    fun aRunThatWorkedIsJudgedAndASkillIsDraftedFromItForReview() {
        val (cid, run) = run(WROTE + "\n" + """verdict {"verdict": "pass", "reason": "The file is there."}""" + "\n" + DRAFT) { _, _ ->
            MemoryRuntime.of(app).skills.drafts().isNotEmpty()
        }
        val header = (RunTimelineViewModel(RunStore(app), run.runId.value!!, { it }, { false }).loadUi() as TimelineUi.Ready).header!!
        assertTrue(header.verdict, header.verdict.startsWith("pass: "))
        // The judgement goes beside the answer, which stays what the chat shows.
        assertEquals("done" to true, turns.turns(cid).single().let { it.result to it.outcome.startsWith("Done. write_file") })
        val page = MemoryViewModel(MemoryRuntime.of(app), CoroutineScope(Dispatchers.Unconfined))
        assertEquals(listOf("save-notes"), page.ui.value.skills.drafts.map { it.name })
    }

    @Test
    fun aFileTheRunSharesGoesWithItsTurn() {
        // Robolectric has no MediaStore: the first row inserted gets id 1, and its bytes are caught here.
        val exported = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), exported)
        val (cid, run) = run("$WROTE\nshare_file {\"path\": \"notes.txt\", \"name\": \"list.txt\"}") { cid, _ -> turns.records(cid).isNotEmpty() }
        assertEquals(listOf("list.txt"), run.sharedFiles.value.map { it.name })
        assertEquals(listOf("list.txt" to "Download/Mika/list.txt"), turns.records(cid).single().second.map { it.name to it.savedAs })
        assertEquals("milk", exported.toString())
    }

    private companion object {
        const val WROTE = "Save my notes.\nwrite_file {\"path\": \"notes.txt\", \"content\": \"milk\"}"
        const val DRAFT = "draft_skill {\"markdown\": \"---\\nname: save-notes\\ndescription: Save notes to a file\\n---\\n" +
            "## When to use\\nx\\n## Before you start\\nx\\n## Steps\\nUse `write_file`.\\n## Check\\nx\\n## If it goes wrong\\nx\"}"
    }
}
