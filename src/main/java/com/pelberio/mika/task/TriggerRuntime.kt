package com.pelberio.mika.task

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerEngine
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.core.trigger.TriggerStore
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.core.trigger.rescheduledTo
import com.pelberio.mika.i18n.tr
import java.io.File

/** Plans on the phone: their store, the exact alarm that wakes the engine, and where firings go. */
object TriggerRuntime {
    @Volatile private var store: TriggerStore? = null

    internal fun store(context: Context): TriggerStore = store ?: synchronized(this) {
        store ?: TriggerStore(File(context.applicationContext.filesDir, "triggers.json")).also { store = it }
    }

    /** An engine over the plans: its alarm goes to [Receiver], a due window to the task service. */
    private fun engine(context: Context): TriggerEngine {
        val app = context.applicationContext
        return TriggerEngine(
            store(app),
            scheduleAlarm = { at -> alarm(app, at) },
            // A plan that waits for an idle phone waits while a task runs.
            isIdle = { (app as MikaApp).taskState.runs.value.isEmpty() },
            dispatch = { def, window -> TaskService.startTrigger(app, def.goal, def.threadId, window.key, def.conditionGoal) },
        )
    }

    fun snapshot(context: Context): TriggerSnapshot = store(context).snapshot()

    fun canScheduleExactly(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun exactAlarmSettings(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))

    fun setEnabled(context: Context, id: String, enabled: Boolean) =
        check(engine(context).setEnabled(id, enabled, System.currentTimeMillis())) { tr(R.string.op_failed) }

    fun runNow(context: Context, id: String) {
        val now = System.currentTimeMillis()
        val def = checkNotNull(store(context).get(id)) { tr(R.string.op_failed) }
        store(context).upsert(def.copy(nextAtMs = now, enabled = true))
        engine(context).fire(now)
    }

    fun reschedule(context: Context, id: String, atMs: Long) {
        val def = checkNotNull(store(context).get(id)) { tr(R.string.op_failed) }
        store(context).upsert(def.rescheduledTo(atMs))
        engine(context).rearm(System.currentTimeMillis())
    }

    /** Keeps a new plan and sets the alarm for it (a chat's schedule_task). */
    fun add(context: Context, def: TriggerDefinition) {
        store(context).upsert(def)
        engine(context).rearm(System.currentTimeMillis())
    }

    fun remove(context: Context, id: String) {
        store(context).remove(id)
        engine(context).rearm(System.currentTimeMillis())
    }

    /**
     * A met condition starts the window's action in its thread; a condition not met leaves the
     * window for its next time.
     */
    fun checked(context: Context, key: String, actionGoal: String, thread: String, outcome: ConditionOutcome) {
        when (outcome) {
            is ConditionOutcome.Met -> {
                store(context).mark(key, TriggerWindowState.ActionDispatched)
                TaskService.startTrigger(context, actionGoal, thread, key, null)
            }
            is ConditionOutcome.NotMet -> store(context).mark(key, TriggerWindowState.Skipped, outcome.evidence)
            is ConditionOutcome.Error -> store(context).mark(key, TriggerWindowState.Failed, outcome.reason)
        }
    }

    /** Books where a window's run ended against the window, so its plan is no longer in flight. */
    fun outcomes(context: Context): TriggerOutcomes = object : TriggerOutcomes {
        override fun interrupted(key: String, reason: String) = store(context).mark(key, TriggerWindowState.Unknown, reason)
        override fun actionFailed(key: String, reply: String) = store(context).mark(key, TriggerWindowState.Failed, reply)
        override fun delivered(key: String) = store(context).mark(key, TriggerWindowState.Delivered)
    }

    /** Sets the one exact alarm at [at], or cancels it when nothing is pending. */
    private fun alarm(context: Context, at: Long?) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val pending = PendingIntent.getBroadcast(
            context, 0, Intent(context, Receiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        when {
            at == null -> alarms.cancel(pending)
            canScheduleExactly(context) -> alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            else -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** The alarm fires due plans; after a reboot the alarm is set again. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val now = System.currentTimeMillis()
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) engine(context).rearm(now) else engine(context).fire(now)
        }
    }
}

/** Texts of the card that asks for exact alarms. */
object ExactAlarmGuide {
    val TITLE: String get() = tr(R.string.plans_alarm_title)
}
