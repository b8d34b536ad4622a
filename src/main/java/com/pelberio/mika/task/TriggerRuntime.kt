package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.core.trigger.ConditionOutcome

/** Where trigger firings go once their condition has been checked. */
object TriggerRuntime {
    /**
     * A met condition starts the window's action in its thread; a condition not met leaves the
     * window for its next time.
     */
    fun checked(context: Context, key: String, actionGoal: String, thread: String, outcome: ConditionOutcome) {
        if (outcome is ConditionOutcome.Met) TaskService.startTrigger(context, actionGoal, thread, key, null)
    }
}
