package com.pelberio.mika.task

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenStore
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.PlansScreen
import com.pelberio.mika.ui.theme.MikaTheme
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The general tools as a run behind the licence gate offers them, each called by the stand-in model from a line of the goal. */
@RunWith(RobolectricTestRunner::class)
class GeneralToolsRunTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    private fun run(goal: String, thread: String = app.conversations.newConversation(), prior: List<Turn> = emptyList()) =
        app.withStandInModel { service ->
            TaskRun(thread, goal, service, CoroutineScope(Dispatchers.Default), 0, false).execute(prior)
        }

    private fun answer(goal: String, thread: String = app.conversations.newConversation(), prior: List<Turn> = emptyList()) =
        run(goal, thread, prior).let { end -> (end as? TaskState.Succeeded)?.answer ?: error(end.toString()) }

    @Test
    fun aPlanMadeInAChatIsListedOnThePlansPageAndRunsFromThereAtTheGate() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val thread = app.conversations.newConversation()
        val at = LocalDateTime.now().plusHours(1).withSecond(0).withNano(0)
        val said = "Remind me to water the plants in an hour"
        val made = answer("$said\nschedule_task {\"goal\":\"Water the plants\",\"quote\":\"$said\"," +
            "\"at\":\"${at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}\",\"reminder\":\"Plants\"}", thread)
        assertTrue(made, made.contains("\"next\""))
        // Its exact alarm is set.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)

        // Run now on the Plans page starts the plan's task, which meets the licence gate in its chat.
        rule.setContent { MikaTheme { PlansScreen(app, {}, {}) } }
        rule.onNodeWithText("Plants").performClick()
        rule.onNodeWithText(tr(R.string.plans_run_now)).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals("Water the plants", start.getStringExtra("goal"))
        Robolectric.buildService(TaskService::class.java, start).create().startCommand(0, 1)
        assertEquals(tr(R.string.license_required_outcome), ConversationStore.shared(app).turns(thread).last().outcome)
    }

    @Test
    fun aPlanHoldingDetailsTheUserDidNotSayIsNotMade() {
        val plans = TriggerRuntime.snapshot(app).triggers
        val said = "Pay my rent every month"
        val answer = answer("$said\nschedule_task {\"goal\":\"Pay 900 of rent\",\"quote\":\"$said\",\"every_minutes\":43200}")
        assertTrue(answer, answer.contains("goal_not_from_user"))
        assertEquals(plans, TriggerRuntime.snapshot(app).triggers)
    }

    @Test
    fun aFactIsChangedAndThenRemovedAsTheUserAsks() {
        val memory = MemoryRuntime.of(app).store
        val fact = (memory.add(MemoryKind.fact, "用户住在上海", emptyList(), MemorySource("user_said", "我住在上海", null, 0, null))
            .getOrThrow() as Change.Added).item
        val moved = "我搬到北京了"
        answer("$moved\nprofile_edit {\"id\":\"${fact.id}\",\"action\":\"change\",\"content\":\"用户住在北京\",\"quote\":\"$moved\"}")
        // The Memory page shows what it was.
        assertEquals("用户住在北京" to "用户住在上海", memory.items.value.single { it.id == fact.id }.let { it.content to it.replaces })
        val forget = "别记着我住哪了"
        answer("$forget\nprofile_edit {\"id\":\"${fact.id}\",\"action\":\"remove\",\"quote\":\"$forget\"}")
        assertTrue(memory.items.value.none { it.id == fact.id })
    }

    @Test
    fun aChildRunAnswersItsParent() {
        val answer = answer("Look it up\nspawn_agent {\"goal\":\"What is the capital of France?\"}")
        assertTrue(answer, answer.contains("\"status\":\"completed\"") && answer.contains("You said: What is the capital of France?"))
    }

    @Test
    fun aSettingIsReadAndChangedOnlyWhenTheUserLetsMikaChangeSettings() {
        val flags = FeatureFlags.get(app)
        flags.setOperatingPace(OperatingPace.STANDARD)
        val goal = "Work like a person\nsettings_list\nsettings_set {\"key\":\"operating_pace\",\"value\":\"human\"}"
        answer(goal)
        assertEquals(OperatingPace.STANDARD, flags.operatingPace())
        flags.setSelfConfig(true)
        try {
            val answer = answer(goal)
            assertTrue(answer, answer.contains("\"key\":\"keep_screen_on\""))
            assertEquals(OperatingPace.HUMAN, flags.operatingPace())
        } finally {
            flags.setSelfConfig(false)
        }
    }

    @Test
    fun aScreenTheUserSharedIsRead() {
        val thread = app.conversations.newConversation()
        val shot = CapturedScreen(ByteArray(0), UserScreen(null, "Maps", "com.maps", 0, false, listOf(UserScreen.Line(10, 20, "Café Nord"))), emptyList())
        val saved = runBlocking { UserScreenStore.shared(app).save(thread, shot) }
        val answer = answer(UserScreenMessage.compose(saved.id, "Which café is this?") + "\nview_user_screen {\"id\":\"${saved.id}\"}", thread)
        assertTrue(answer, answer.contains("Café Nord"))
    }

    @Test
    fun aConfirmationIsAskedAndTheUsersApprovalLetsTheRunGoOn() = app.withStandInModel { service ->
        val order = """request_confirmation {"action":"order","target":"Bakery","content":"2 loaves","amount":"€4.20","app":"Shop"}"""
        val run = TaskRun(app.conversations.newConversation(), "Order bread\n$order", service, CoroutineScope(Dispatchers.Default), 0, false)
        run.show()
        val end = async(Dispatchers.Default) { run.execute(emptyList()) }
        val asked = withTimeout(60_000) { app.taskState.state.first { it is TaskState.WaitingConfirmation } }
        delay(300) // the run shows it waits just before it begins to wait
        TaskService.approve(app, ConfirmationNotifier.requestKey(asked as TaskState.WaitingConfirmation))
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        val done = withTimeout(60_000) { end.await() }
        assertTrue(done.toString(), done is TaskState.Succeeded)
    }

    @Test
    fun readingATurnThatDoesNotExistSaysHowManyThereAre() {
        val earlier = Turn("Say hello", "Hello", "done", runId = "r0")
        val answer = answer("history_read {\"turn\": 3}", prior = listOf(earlier))
        assertTrue(answer, answer.contains(Feedback.format("history.turn_not_found", "count" to 1)))
    }
}
