package com.pelberio.mika.cap.sandbox

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sandbox as the agent reaches it: a run behind the licence gate, the launcher stand-in stubs/sandbox/mikarun installed. */
@RunWith(RobolectricTestRunner::class)
class SandboxRunTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theAgentRunsPython3InTheSandboxAndAnswersWithItsOutput() = runBlocking {
        TestKeyStore.install()
        val libs = File(app.cacheDir, "lib").apply { mkdirs() }
        File("stubs/sandbox/mikarun").copyTo(File(libs, "libmikarun.so"), overwrite = true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libs.path
        SandboxState.get(app).set(SandboxStatus.Ready(false, "x86_64", "test"))
        StandInLlm().use { llm ->
            val p = app.providers.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, "${llm.base}/v1", "sk-stand-in",
                listOf(ListedModel("stub-chat")), verified = setOf("stub-chat"))
            app.providers.use(ModelRole.Main, p.id, "stub-chat", Capabilities(toolCalls = true, vision = false, contextTokens = 128_000))
            val service = Robolectric.buildService(TaskService::class.java).create().get()
            val goal = """run_command {"command": "python3 -c 'print(6*7)'"}"""
            val end = TaskRun(app.conversations.newConversation(), goal, service, CoroutineScope(Dispatchers.Default), 0, false)
                .execute(emptyList())
            assertTrue(end.toString(), end is TaskState.Succeeded && "\"output\":\"42\\n\"" in end.answer)
        }
    }
}
