package com.pelberio.mika.core.remote

/** What [RemoteTasks.start] made of a request: the task, or why the phone would not start it. */
sealed class StartOutcome {
    data class Started(val task: RemoteTask) : StartOutcome()
    data class Refused(val message: String) : StartOutcome()
}
