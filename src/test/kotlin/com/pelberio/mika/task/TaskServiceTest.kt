package com.pelberio.mika.task

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    fun aRunBehindTheGateReachesTheStandInModelAndSucceeds() = app.withStandInModel { service ->
        val run = TaskRun(app.conversations.newConversation(), "Say hello", service, CoroutineScope(Dispatchers.Default), 0, false)
        val end = run.execute(emptyList())
        assertTrue(end.toString(), end is TaskState.Succeeded)
    }

    /** A run on show, started behind the gate, waiting on the user's answer to the question in [goal]. */
    private suspend fun CoroutineScope.waitingRun(service: TaskService): Pair<TaskRun, Deferred<TaskState>> {
        val run = TaskRun(app.conversations.newConversation(), "ask_user {\"question\": \"Which colour?\"}", service,
            CoroutineScope(Dispatchers.Default), 0, false)
        run.show()
        val end = async(Dispatchers.Default) { run.execute(emptyList()) }
        // The app's controls read the state of the run on show.
        withTimeout(60_000) { app.taskState.state.first { it is TaskState.WaitingInput } }
        delay(300) // the run shows it waits just before it begins to wait
        return run to end
    }

    /** Hands the control the app last sent to the service over to it, as the system would. */
    private fun deliver(service: TaskService) {
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    @Test
    fun anAnswerSentThroughTheServiceLetsTheWaitingRunGoOn() = app.withStandInModel { service ->
        val (_, end) = waitingRun(service)
        TaskService.answer(app, "Blue")
        deliver(service)
        assertTrue(withTimeout(60_000) { end.await() } is TaskState.Succeeded)
    }

    @Test
    fun aStopSentThroughTheServiceCancelsTheRun() = app.withStandInModel { service ->
        val (_, end) = waitingRun(service)
        TaskService.cancel(app)
        deliver(service)
        assertEquals(TaskState.Cancelled, withTimeout(60_000) { end.await() })
    }

    @Test
    fun aModelFailureOfAnUntestedMainModelEndsWithTheHintNamingItsProvider() = BehindTheGate(app).use { gate ->
        // A provider saved without a test, whose key the stand-in refuses with 401, is the main model.
        val p = app.providers.connect("Untested", ProviderConfig.Kind.OpenAiCompat, app.providers.providers.value.single().baseUrl,
            "bad-key", emptyList(), untested = true)
        app.providers.use(ModelRole.Main, p.id, "stub-chat", Capabilities(toolCalls = true, vision = false, contextTokens = 128_000))
        val cid = app.conversations.newConversation()
        gate.start("Say hello", cid)
        // The failure the conversation keeps is the one the user reads.
        gate.until { ConversationStore.shared(app).turns(cid).isNotEmpty() }
        val outcome = ConversationStore.shared(app).turns(cid).single().outcome
        assertTrue(outcome, outcome.endsWith("\n" + tr(R.string.task_retest_hint, "Untested")))
    }

    // A steer from the chat goes through TaskService.start, behind the licence gate; here it is given to the run directly.
    @Test
    fun aMessageSteeredIntoAWaitingRunIsTakenAsItsAnswer() = app.withStandInModel { service ->
        val (run, end) = waitingRun(service)
        run.steer("Blue")
        assertTrue(withTimeout(60_000) { end.await() } is TaskState.Succeeded)
        assertEquals(listOf("Blue"), run.joinedSteers())
    }
}

/** Runs [block] with the stand-in LLM as the main model, behind the licence gate, on a created [TaskService]. */
internal fun <T> MikaApp.withStandInModel(block: suspend CoroutineScope.(TaskService) -> T): T =
    BehindTheGate(this).use { gate -> runBlocking { block(gate.service) } }
