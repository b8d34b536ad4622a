package com.pelberio.mika.takeover

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelberio.mika.task.TaskService

/**
 * Opened by a takeover button of a task notice, so the app comes to the front for the handover;
 * the control itself (its action, run and wait key) goes on to [TaskService].
 */
class TakeoverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(intent).setClass(this, TaskService::class.java).setFlags(0))
        finish()
    }
}
