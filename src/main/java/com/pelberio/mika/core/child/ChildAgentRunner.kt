package com.pelberio.mika.core.child

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Spawns a child run on the calling coroutine, registers it under its parent, persists its lifecycle, and returns only a summary. A child that is cancelled (e.g. via [cancelAll]) stays in the ledger, recorded as Interrupted, while its loop is dropped from the live set in the finally.
 */
class ChildAgentRunner(
    private val create: (RunSpec) -> AgentLoop,
    private val store: ChildRunStore,
    private val ownerAlive: (RunId) -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis
) : ChildRunHost {

    private val active = HashMap<RunId, MutableSet<AgentLoop>>()

    override suspend fun spawn(spec: RunSpec, format: String): ChildResult {
        // Rejects a spec that has no parent or is not of Child origin, before anything is
        // registered or saved.
        require(spec.parent != null && spec.provenance.origin == RunOrigin.Child)
        val parent = spec.parent
        val loop = create(spec)
        // Registered before the loop runs, so cancelAll can reach it while it is running.
        synchronized(active) { active.getOrPut(parent) { mutableSetOf() }.add(loop) }
        store.save(ChildRecord(spec.id, parent, ChildPhase.Running, null, clock()))
        try {
            val (phase, result) = when (val state = loop.run(spec, RunInbox())) {
                is TaskState.Succeeded -> ChildPhase.Completed to state.answer
                is TaskState.Failed -> ChildPhase.Completed to state.reason
                TaskState.Cancelled -> ChildPhase.Interrupted to INTERRUPTED
                else -> ChildPhase.Completed to "no result"
            }
            val answer = when {
                format != "json" -> result
                // For "json", a result that parses is kept as it is; otherwise a note is appended
                // and the text is still returned.
                runCatching { Json.parseToJsonElement(result) }.isSuccess -> result
                else -> "$result\n(the child run's JSON did not pass validation; the original text is kept)"
            }
            store.save(
                ChildRecord(spec.id, parent, phase, answer.take(MAX_RESULT_CHARS), clock())
            )
            // A completion for a parent that is no longer alive is recorded as Unknown.
            return if (ownerAlive(parent)) {
                ChildResult(spec.id, phase, answer)
            } else {
                store.save(
                    ChildRecord(spec.id, parent, ChildPhase.Unknown, answer.take(MAX_RESULT_CHARS), clock())
                )
                ChildResult(spec.id, ChildPhase.Unknown, answer)
            }
        } catch (e: CancellationException) {
            // Lets the write run even though the coroutine is already cancelled; the exception is
            // rethrown afterwards.
            withContext(NonCancellable) {
                store.save(
                    ChildRecord(
                        spec.id, parent, ChildPhase.Interrupted,
                        INTERRUPTED, clock()
                    )
                )
            }
            throw e
        } finally {
            synchronized(active) {
                active[parent]?.remove(loop)
                // The parent key is removed when its set is empty or missing, so an idle parent
                // leaves no entry.
                if (active[parent]?.isEmpty() != false) active.remove(parent)
            }
        }
    }

    fun cancelAll(parent: RunId) {
        // Copies the set under the lock and cancels outside it, so spawn's finally can change the
        // set meanwhile.
        val snapshot = synchronized(active) { active[parent]?.toList() }.orEmpty()
        snapshot.forEach { it.cancel() }
    }

    companion object {
        private const val INTERRUPTED = "interrupted"

        // Upper bound on the result text kept in the store.
        const val MAX_RESULT_CHARS: Int = 4000
    }
}
