package com.pelberio.mika.task

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskServiceTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aStartFromTheChatWithoutALicenceIsRecordedAsTheRefusedTurn() {
        val cid = app.conversations.newConversation()
        val start = Intent(app, TaskService::class.java).setAction(TaskService.ACTION_START)
            .putExtra("goal", "Say hello").putExtra("conversation", cid)
        Robolectric.buildService(TaskService::class.java, start).create().startCommand(0, 1)
        val turn = ConversationStore.shared(app).turns(cid).single()
        assertEquals(tr(R.string.license_required_outcome), turn.outcome)
        assertTrue(app.taskState.runs.value.isEmpty())
    }

    @Test
    fun aRunBehindTheGateReachesTheStandInModelAndSucceeds() = runBlocking {
        TestKeyStore.install()
        StandInLlm().use { llm ->
            llm.useAsMain(app)
            val service = Robolectric.buildService(TaskService::class.java).create().get()
            val run = TaskRun(app.conversations.newConversation(), "Say hello", service, CoroutineScope(Dispatchers.Default), 0, false)
            val end = run.execute(emptyList())
            assertTrue(end.toString(), end is TaskState.Succeeded)
        }
    }
}
