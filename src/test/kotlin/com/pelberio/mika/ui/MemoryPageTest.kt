package com.pelberio.mika.ui

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What the Memory page shows after the app's own work: a run's memory, saved routes. */
@RunWith(RobolectricTestRunner::class)
class MemoryPageTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aMemoryARunBehindTheGateSavedIsListedAndDeletedOnThePage() = runBlocking {
        TestKeyStore.install()
        StandInLlm().use { llm ->
            llm.useAsMain(app)
            val service = Robolectric.buildService(TaskService::class.java).create().get()
            val goal = "我不喝加糖的\nmemory_save {\"kind\":\"preference\",\"content\":\"用户不喝加糖的\",\"quote\":\"我不喝加糖的\"}"
            val end = TaskRun(app.conversations.newConversation(), goal, service, CoroutineScope(Dispatchers.Default), 0, false)
                .execute(emptyList())
            assertTrue(end.toString(), end is TaskState.Succeeded)
        }
        val page = MemoryViewModel(MemoryRuntime.of(app), CoroutineScope(Dispatchers.Unconfined))
        val row = page.ui.value.rows.single { it.content == "用户不喝加糖的" }
        page.delete(row.id)
        assertEquals(emptyList<Row>(), page.ui.value.rows.filter { it.content == row.content })
    }

    @Test
    fun lookingAtALearnedSkillFromTheChatAsksForTheMemoryPage() {
        app.chat.viewSkill(SkillNote("New skill learned: Order tea", draftId = "d1"))
        assertEquals("d1", MemoryRuntime.of(app).openRequest.value)
        MemoryRuntime.of(app).requestOpen(null)
    }

    @Test
    fun clearingSavedRoutesSetsTheCountToZero() = runBlocking {
        val routes = FileRouteStore.shared(app)
        routes.putReplacing(Route("r1", "order tea", emptyList(), listOf("com.shop"), updatedAt = 1))
        val count = mutableStateOf(routes.routeCountOrNull())
        assertTrue(count.value!! > 0)
        refreshRouteCount(routes, count)
        assertEquals(0, count.value)
    }
}
