package com.pelberio.mika.ui

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.core.record.RunStats
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.ProviderConfig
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

/** A run behind the licence gate (started by test code) that calls the tool of an outside MCP server, stubs/mcp/server.py. */
@RunWith(RobolectricTestRunner::class)
class RunTimelineTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    private fun run(trust: String = "trust-annotations", block: (TaskState, String) -> Unit) = runBlocking {
        TestKeyStore.install()
        StandInLlm().use { llm ->
            val p = app.providers.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, "${llm.base}/v1", "sk-stand-in",
                listOf(ListedModel("stub-chat")), verified = setOf("stub-chat"))
            app.providers.use(ModelRole.Main, p.id, "stub-chat", Capabilities(toolCalls = true, vision = false, contextTokens = 128_000))
            val url = "http://127.0.0.1:${Stubs.port("stubs/mcp/server.py")}/mcp"
            app.mcpServers.add(McpServerConfig(id = "calc", name = "calc", url = url, allowLocalHttp = true, trust = trust), null).getOrThrow()
            val service = Robolectric.buildService(TaskService::class.java).create().get()
            val run = TaskRun(app.conversations.newConversation(), """mcp_calc__add {"a": 2, "b": 40}""", service,
                CoroutineScope(Dispatchers.Default), 0, false)
            block(run.execute(emptyList()), run.runId.value!!)
        }
    }

    /** The MCP server's tool is called, its result reaches the answer, and the timeline lists the step. */
    @Test
    fun anMcpToolsResultReachesTheAnswerAndTheTimeline() = run { end, runId ->
        assertTrue(end.toString(), end is TaskState.Succeeded && "42" in end.answer)
        val ui = RunTimelineViewModel(RunStore(app), runId, { it }, { false }).loadUi() as TimelineUi.Ready
        assertEquals("mcp_calc__add", ui.steps.first().tool)
        assertEquals(app.getString(com.pelberio.mika.R.string.result_effective), ui.steps.first().result)
    }

    /** A server left on restricted trust ("ask before each call") has its tool refused until the user says yes. */
    @Test
    fun aRestrictedServersToolAsksFirst() = run("restricted") { end, _ ->
        assertTrue(end.toString(), end is TaskState.Succeeded && "confirmation_required" in end.answer && "42" !in end.answer)
    }

    /** The request's source page shows what the tool observed; the run statistics count the run. */
    @Test
    fun sourceAndStatisticsOfTheRun() = run { _, runId ->
        val source = SourceViewModel(RunStore(app), runId, null) { it }.load()
        assertTrue(source.toString(), source.entries.single().text!!.contains("42"))
        val stats = RunStats.of(RunStore(app).metrics.all())
        assertEquals(listOf(1, 1), listOf(stats.runs, stats.succeeded))
    }
}
