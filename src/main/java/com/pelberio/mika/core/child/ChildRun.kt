package com.pelberio.mika.core.child

import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec

/** Starts child runs for a parent run's spawn_agent calls. */
interface ChildRunHost {
    suspend fun spawn(spec: RunSpec, format: String): ChildResult
}

/** What a child run gives back to its parent. */
data class ChildResult(val id: RunId, val phase: ChildPhase, val text: String)

/** A child run's lifecycle entry, saved at each phase change. */
data class ChildRecord(val id: RunId, val parent: RunId, val phase: ChildPhase, val result: String?, val at: Long)

fun interface ChildRunStore {
    fun save(record: ChildRecord)
}
