package com.pelberio.mika.core.shell

/** The accessibility service as watched: bound to the system, and whether it stopped answering. */
data class A11yObservation(val connected: Boolean, val stuck: Boolean)

/** How the last accessibility repair ended. */
data class RepairOutcome(val restarted: Boolean, val at: Long, val attempts: Int)

enum class RepairPhase { Idle, Pending, Repairing }

/** Runs one shell command through the helper and returns what it printed. */
fun interface ShellCommandRunner {
    suspend fun exec(command: String): String
}
