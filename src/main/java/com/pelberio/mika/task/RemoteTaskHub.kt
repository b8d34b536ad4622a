package com.pelberio.mika.task

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.mcp.McpTaskHost
import com.pelberio.mika.core.mcp.McpTaskLink
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.StartOutcome
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import java.util.UUID

/**
 * The app's MCP task host. A running task is looked up by the id its TaskRun
 * carries ([TaskRun.mcpExternalId]) and controlled through that run.
 *
 * Results are persisted in [RemoteTaskReceipts]; a task with no live run that
 * is older than [LOST_MS] is reported as failed at read time against [clock].
 */
class RemoteTaskHub(
    private val context: Context,
    private val runs: () -> List<TaskRun> = {
        (context.applicationContext as MikaApp).taskState.runs.value
    },
    private val clock: () -> Long = System::currentTimeMillis,
) : McpTaskHost, RemoteTasks {
    private val receipts: RemoteTaskReceipts by lazy { RemoteTaskReceipts(context) }

    // run id -> the task's event bus; removed once the task ends.
    private val buses = HashMap<RunId, RunEventBus>()

    // Terminal results whose receipt write failed; retried by the next read of
    // the task or by a later [ended] for the same id.
    private val unsaved = LinkedHashMap<String, Pair<TaskState.Terminal, List<RemoteSteer>>>()

    @Synchronized override fun submit(spec: RunSpec): McpTaskLink {
        require(spec.provenance.origin == RunOrigin.Mcp)
        val thread = spec.threadId?.takeIf { RemoteTaskService.isConversation(it) }
        val id = spec.id
        // The bus is registered before launch so that attach during start already finds it.
        val bus = buses.getOrPut(id) { RunEventBus() }
        try {
            launch(id.value, spec.goal, thread, spec.provenance.attendance)
        } catch (e: Exception) {
            // A failed launch must not leave a bus that no task will ever remove.
            buses.remove(id)
            throw e
        }
        return McpTaskLink(id, bus, { cancel(id.value) })
    }

    override fun start(goal: String, conversation: String?, requestId: String?): StartOutcome {
        // Without a request id every call is a new task. With one, a repeated request finds the
        // existing receipt and gets the same task back.
        val id = requestId ?: UUID.randomUUID().toString()
        return try {
            StartOutcome.Started(launch(id, goal, conversation, Attendance.Reachable))
        } catch (e: RemoteTaskError) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "could not start remote task", e)
            StartOutcome.Refused("Mika could not start the task on the phone. Check its status before trying again.")
        }
    }

    /** Start tail: reuse an existing receipt for the request, else write a new
     * one and start the run; a synchronous failure to start is recorded as
     * Failed. */
    @Synchronized private fun launch(
        id: String, goal: String, conversation: String?, attendance: Attendance,
    ): RemoteTask {
        // The same id, goal and conversation return the stored task instead of starting a second
        // run.
        receipts.find(id, goal, conversation)?.let { return current(it) }
        val r = RemoteTask(
            id,
            conversation ?: RemoteTaskService.newConversation(),
            goal, clock(), null
        )
        // The receipt is written before the run starts, so a start failure can be recorded against
        // it.
        receipts.insert(r, newChat = conversation == null)
        return try {
            TaskService.startMcp(context, goal, r.conversation, id, attendance)
            r
        } catch (e: Exception) {
            receipts.finish(
                id,
                TaskState.Failed(
                    "Mika could not start the task on the phone.",
                    com.pelberio.mika.core.agent.FailKind.Environment,
                ),
                emptyList(),
            )
            throw e
        }
    }

    /** Gate for the service: true = this id may now spend a run. If the claim
     * cannot be recorded, the task is ended as Failed and false is returned. */
    fun claimStart(id: String): Boolean = try {
        receipts.claimStart(id)
    } catch (e: SQLiteException) {
        Log.e(TAG, "Could not claim remote task", e)
        ended(
            id,
            TaskState.Failed(
                "Mika could not record this task's start. Check phone storage.",
                com.pelberio.mika.core.agent.FailKind.Environment,
            ),
            emptyList(),
        )
        false
    }

    /** Deletes the remote-task receipts anchored to the conversation and drops
     * their unsaved results. */
    @Synchronized fun forget(conversation: String) {
        // The ids are collected before the receipts are deleted, because find no longer resolves
        // them afterwards.
        val removed = unsaved.keys.filter { receipts.find(it)?.conversation == conversation }
        receipts.forget(conversation)
        removed.forEach { unsaved.remove(it) }
    }

    @Synchronized override fun get(id: String): RemoteTask? = receipts.find(id)?.let { current(it) }

    @Synchronized override fun list(limit: Int): List<RemoteTask> =
        receipts.recent(limit).map { current(it) }

    override fun answer(id: String, text: String): Boolean {
        val run = live(id) ?: return false
        if (run.state.value !is TaskState.WaitingInput) return false
        run.answer(text) {}
        return true
    }

    override fun cancel(id: String): Boolean {
        // current may first write an unsaved result or mark the task lost, so a terminal task is
        // refused here.
        if (get(id)?.let { it.state !is TaskState.Terminal } != true) return false
        // Only a task with a live run can be cancelled.
        if (live(id) == null) return false
        TaskService.cancelMcp(context, id)
        return true
    }

    override fun steer(id: String, text: String): String? {
        if (get(id)?.state !is TaskState.Running) return null
        return live(id)?.steerRemote(text)
    }

    /** The task's live run, identified by its carried external id. */
    private fun live(id: String): TaskRun? = runs().firstOrNull { it.mcpExternalId == id }

    /** The app-facing task. An unsaved terminal is written first and the
     * stored receipt returned; a stored terminal is returned as is. A task with
     * no live run past [LOST_MS] is recorded as failed. Otherwise the live
     * run's state and steers are overlaid on the receipt.
     *
     * Caller holds the monitor. */
    private fun current(r: RemoteTask): RemoteTask {
        // A pending result is retried on every read. If the write fails again it stays pending and
        // the caller gets UNAVAILABLE.
        unsaved[r.id]?.let { (end, steers) ->
            try {
                receipts.finish(r.id, end, steers)
            } catch (_: SQLiteException) {
                throw RemoteTaskError.General(
                    RemoteTaskError.Code.UNAVAILABLE,
                    "The task result could not be saved. Check phone storage and query this ID again.",
                )
            }
            unsaved.remove(r.id)
            return checkNotNull(receipts.find(r.id))
        }
        r.state?.let { return r }
        val live = live(r.id)
        // With LOST_MS at 120_000, a task created at t with no live run is failed from t +
        // 120_001. It is reported as failed only when finish returns true; otherwise the stored
        // receipt is overlaid below.
        if (live == null && clock() - r.createdAtMs > LOST_MS &&
            receipts.finish(
                r.id,
                TaskState.Failed(
                    "The task never started on the phone.",
                    com.pelberio.mika.core.agent.FailKind.Environment,
                ),
                emptyList(),
                onlyUnclaimed = true,
            )
        ) return r.copy(state = TaskState.Failed(
            "The task never started on the phone.",
            com.pelberio.mika.core.agent.FailKind.Environment))
        val liveState = live?.state?.value
        // A terminal state is never shown until ended() has stored it, so readers always see it
        // through the receipt.
        val s = if (liveState is TaskState.Terminal)
            // The run has finished but ended() has not written the receipt yet.
            TaskState.Running(0, "Finishing the task.")
        else liveState
        return r.copy(
            state = s,
            steers = live?.steers?.value?.remoteSteers() ?: emptyList(),
        )
    }

    /** Subscribes the task's bus to [source]; null when the task has no bus. */
    @Synchronized fun attach(id: String, source: RunEventBus): AutoCloseable? {
        val bus = buses[RunId(id)] ?: return null
        return source.subscribe(bus)
    }

    // Called when the run reaches a terminal state.
    @Synchronized fun ended(id: String, end: TaskState, steers: List<SteerNote>) {
        require(end is TaskState.Terminal)
        // An earlier unsaved terminal for this id takes precedence.
        val pending = unsaved[id] ?: (end to steers.remoteSteers(true))
        try {
            receipts.finish(id, pending.first, pending.second)
            unsaved.remove(id)
        } catch (e: SQLiteException) {
            // The result is kept so that the next read or a later ended() retries the write.
            unsaved[id] = pending
            Log.e(TAG, "Could not commit remote task result", e)
        }
        // The bus is removed even when the write failed, so subscribers still get the end event.
        buses.remove(RunId(id))?.run {
            event(RunEvent.State(clock(), "mcp_task_ended", end::class.simpleName.orEmpty()))
        }
    }

    private companion object {
        const val TAG = "MikaMcp"
        /** How long a task may exist without a live run before it is reported
         * as failed. */
        const val LOST_MS = 120_000L
    }
}
