package com.pelberio.mika.task

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerWindowState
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** A plan from its exact alarm to the task service, its check behind the licence gate, and its removal. */
@RunWith(RobolectricTestRunner::class)
class TriggerRuntimeTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun aPlansAlarmStartsItsCheckWhichTheGateRefusesAndDeletingItCancelsTheAlarm() = runBlocking {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val thread = app.conversations.newConversation()
        val at = System.currentTimeMillis() + 2_000
        // Nothing in the app creates plans yet: the plan is put in the runtime's store as a creator would.
        TriggerRuntime.store(app).upsert(TriggerDefinition("p1", "Buy the tea", thread, at, intervalMs = 3_600_000,
            conditionGoal = "Is the tea cheap? {\"met\": true, \"evidence\": \"9.99\"}"))
        // After a reboot the plan's exact alarm is set again.
        TriggerRuntime.Receiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(listOf(at, ShadowAlarmManager.WINDOW_EXACT), listOf(alarm.triggerAtMs, alarm.windowLengthMs))

        Thread.sleep(maxOf(0, at - System.currentTimeMillis() + 10))
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(TaskService.ACTION_START_TRIGGER, start.action)
        // Without a licence the service refuses the check and records it in the plan's chat.
        Robolectric.buildService(TaskService::class.java, start).create().startCommand(0, 1)
        assertEquals(tr(R.string.license_required_outcome), ConversationStore.shared(app).turns(thread).single().outcome)
        assertTrue(app.taskState.runs.value.isEmpty())

        // Behind the gate the check runs against the stand-in, and a met condition starts the action.
        TestKeyStore.install()
        val key = TriggerRuntime.snapshot(app).windows.single().key
        StandInLlm().use { llm ->
            llm.useAsMain(app)
            val service = Robolectric.buildService(TaskService::class.java).create().get()
            val end = TaskRun(thread, start.getStringExtra("goal")!!, service, CoroutineScope(Dispatchers.Default), 0, false)
                .execute(emptyList())
            val outcome = ConditionOutcome.parse((end as TaskState.Succeeded).answer)
            assertEquals(ConditionOutcome.Met("9.99"), outcome)
            TriggerRuntime.checked(app, key, "Buy the tea", thread, outcome)
        }
        assertEquals("Buy the tea", shadowOf(app).nextStartedService.getStringExtra("goal"))
        assertEquals(TriggerWindowState.ActionDispatched, TriggerRuntime.snapshot(app).windows.single().state)

        // Deleting the plan on the Plans page cancels its alarm.
        TriggerRuntime.remove(app, "p1")
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }
}
