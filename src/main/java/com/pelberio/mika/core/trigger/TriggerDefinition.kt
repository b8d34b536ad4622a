package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

/**
 * A plan: a task, or a check of [conditionGoal] before it, due at [nextAtMs] in the conversation [threadId].
 * It repeats every [intervalMs], or at [calendarTime] ("HH:mm" in [calendarZone]) on [calendarDays]
 * (ISO days, empty = every day); with neither it runs once.
 */
@Serializable
data class TriggerDefinition(
    val id: String,
    val goal: String,
    val threadId: String,
    val nextAtMs: Long,
    val enabled: Boolean = true,
    val idleOnly: Boolean = false,
    val intervalMs: Long? = null,
    val calendarTime: String? = null,
    val calendarZone: String? = null,
    val calendarDays: List<Int> = emptyList(),
    val reminderText: String? = null,
    val conditionGoal: String? = null,
)

/** Where one due slot of a plan stands. */
@Serializable
enum class TriggerWindowState { Claimed, Dispatched, ActionDispatched, Delivered, Skipped, Failed, Unknown }
