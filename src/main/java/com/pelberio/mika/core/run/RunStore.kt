package com.pelberio.mika.core.run

import kotlinx.serialization.Serializable

/** Where a stored run stands: still going, cut off by a process death, or over. */
@Serializable
enum class RunPhase { Running, Interrupted, Ended }

/** What must survive the process about one run: enough to tell the user and deliver its reply. */
@Serializable
data class StoredRun(
    val id: RunId,
    val phase: RunPhase,
    val threadId: String,
    val goal: String,
    val reply: String? = null,
    val deliveryId: String? = null,
    val triggerWindowKey: String? = null,
    val runSucceeded: Boolean? = null,
    val inFlight: Boolean = false,
)

/** The runs the task runtime knows about, kept across process deaths. */
interface RunStore {
    fun save(record: StoredRun)
    fun get(id: RunId): StoredRun?
    fun all(): List<StoredRun>

    /** Marks every Running run not in [live] Interrupted (its process died) and returns those runs. */
    fun interruptUnfinished(live: Set<RunId> = emptySet()): List<StoredRun> =
        all().filter { it.phase == RunPhase.Running && it.id !in live }
            .map { it.copy(phase = RunPhase.Interrupted, inFlight = false).also(::save) }
}
