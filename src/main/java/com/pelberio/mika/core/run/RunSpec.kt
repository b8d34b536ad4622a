package com.pelberio.mika.core.run

import com.pelberio.mika.core.agent.Turn
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class RunId(val value: String)

/** Where a run was started from. */
enum class RunOrigin { Ui, Mcp, Trigger, Child }

/** Whether someone can answer the run's questions while it runs. */
enum class Attendance { Reachable, Unattended }

data class RunProvenance(
    val origin: RunOrigin = RunOrigin.Ui,
    val attendance: Attendance = Attendance.Reachable,
)

/** What one agent run is asked to do. */
data class RunSpec(
    val id: RunId,
    val goal: String,
    val threadId: String? = null,
    val provenance: RunProvenance = RunProvenance(),
    /** Surfaces the run may act on ("phone", "web", "sandbox"); empty = all offered. */
    val targetSet: Set<String> = emptySet(),
    val reflect: Boolean = false,
    val parent: RunId? = null,
    val maxSteps: Int = 50,
    /** Earlier turns of the conversation, oldest first. */
    val priorTurns: List<Turn> = emptyList(),
)
