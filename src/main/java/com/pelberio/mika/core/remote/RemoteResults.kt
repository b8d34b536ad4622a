package com.pelberio.mika.core.remote

/** What [RemoteTasks.start] did: the task started, or why not. */
sealed class StartOutcome {
    data class Started(val task: RemoteTask) : StartOutcome()
    data class Refused(val message: String) : StartOutcome()
}

/** The task after a wait, and whether its status changed meanwhile. */
data class RemoteWait(val task: RemoteTask, val changed: Boolean)

/** A cancel request: [accepted] when it cancelled the task, else the finished task's [status]. */
data class RemoteCancellation(val taskId: String, val accepted: Boolean, val status: String? = null)

/** A steer taken by a running task, under the id of its message. */
data class RemoteSteerReceipt(val taskId: String, val messageId: String)
