package com.pelberio.mika.core.uistate

/** An action handed to a system app through its intent instead of through the screen. */
sealed interface SystemAction {
    data class AddCalendarEvent(
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val allDay: Boolean,
        val location: String?,
        val description: String?,
    ) : SystemAction

    /** [days] are 1 (Monday) .. 7 (Sunday); empty for a one-time alarm. Null [vibrate] keeps the clock's default. */
    data class SetAlarm(
        val hour: Int,
        val minute: Int,
        val label: String?,
        val days: List<Int>,
        val vibrate: Boolean?,
    ) : SystemAction

    data class SetTimer(val seconds: Int, val label: String?) : SystemAction

    data object ShowAlarms : SystemAction
}

/**
 * [result] of a [SystemAction]; [nextAlarmAfter] is the next alarm the system reports after it ran,
 * read only where [alarmReadable]; [handledBy] names the app that took the intent.
 */
data class SystemActionResult(
    val result: ActionResult,
    val nextAlarmAfter: Long? = null,
    val alarmReadable: Boolean = false,
    val handledBy: String? = null,
)

/** Exit code and output of a shell command run for the agent. */
data class SystemCommandResult(val exitCode: Int, val output: String)
