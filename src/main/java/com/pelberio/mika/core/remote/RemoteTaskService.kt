/*
 * Checks and normalizes caller input for remote tasks, then hands each request to the RemoteTasks
 * port and turns refusals or wrong-state cases into RemoteTaskError exceptions. Each task-specific
 * operation first resolves the task through get, so an unknown id fails with NoSuchTask before any
 * other check. State checks read RemoteStatus from that first snapshot, and a later change is
 * caught only through the port's false or null result. wait is the one suspending call: it
 * re-reads the task every pollMs until the status changes, the task finishes or time runs out.
 */
package com.pelberio.mika.core.remote

import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Validates remote task requests (arguments, bounds, conversation ids and
 * request ids) and forwards them to [RemoteTasks], mapping the results to
 * [RemoteTaskError]s where a request cannot be served.
 */
class RemoteTaskService(
    private val tasks: RemoteTasks,
    private val pollMs: Long = 250,
) {
    /**
     * With pollMs of zero each slice in wait would be zero, elapsedMs would never grow and the
     * loop would spin until the status changed.
     */
    init { require(pollMs > 0) }

    companion object {
        const val DEFAULT_WAIT_S = 30
        const val MAX_WAIT_S = 50
        const val DEFAULT_LIST = 10
        const val MAX_LIST = 50
        const val MAX_GOAL = 4000
        const val MAX_ANSWER = 2000
        const val MAX_STEER = 4000

        private const val CONVERSATION_PREFIX = "mcp-"

        /**
         * Produces the prefix plus a canonical random UUID, so every generated id passes
         * isConversation.
         */
        fun newConversation(): String = CONVERSATION_PREFIX + UUID.randomUUID().toString()

        // Canonical lowercase UUID: re-serializing must reproduce the exact input.
        private fun isUuid(id: String): Boolean =
            runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)

        /**
         * An id with uppercase hex, a different prefix or anything else that does not round-trip
         * through UUID is rejected.
         */
        fun isConversation(id: String): Boolean =
            id.startsWith(CONVERSATION_PREFIX) && isUuid(id.removePrefix(CONVERSATION_PREFIX))
    }

    fun start(goal: String, conversation: String? = null, requestId: String? = null): RemoteTask {
        val text = required(goal, "goal", MAX_GOAL)
        // A blank or whitespace-only conversation counts as absent and reaches the port as null.
        val conv = conversation?.trim()?.takeIf { it.isNotEmpty() }
        if (conv != null && !isConversation(conv)) throw RemoteTaskError.BadConversation()
        // Unlike conversation, requestId is not trimmed, so surrounding spaces make it invalid.
        if (requestId != null && !isUuid(requestId)) invalid("request_id must be a canonical lowercase UUID")
        // A refusal becomes UNAVAILABLE and carries the port's own message.
        return when (val outcome = tasks.start(text, conv, requestId)) {
            is StartOutcome.Started -> outcome.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(
                RemoteTaskError.Code.UNAVAILABLE, outcome.message,
            )
        }
    }

    fun get(id: String): RemoteTask {
        val taskId = id.trim()
        // The trimmed id is the one looked up and reported in NoSuchTask.
        if (taskId.isEmpty()) invalid("task_id is required and must be a string")
        return tasks.get(taskId) ?: throw RemoteTaskError.NoSuchTask(taskId)
    }

    fun list(limit: Int = DEFAULT_LIST): List<RemoteTask> {
        // Both bounds are inclusive, so 1 and 50 are accepted.
        if (limit < 1 || limit > MAX_LIST) invalid("limit must be between 1 and $MAX_LIST")
        return tasks.list(limit)
    }

    /**
     * Long-poll: polls the task every [pollMs] for at most timeout_s seconds
     * (≤ [MAX_WAIT_S]). Returns early once the task's status differs from the
     * status at the start of the call or the task is finished. The returned
     * flag tells whether the status changed.
     */
    suspend fun wait(id: String, timeoutS: Int = DEFAULT_WAIT_S): RemoteWait {
        val task = get(id)
        // The task is fetched before the timeout is checked, so an unknown id is reported ahead of
        // a bad timeout.
        if (timeoutS < 1 || timeoutS > MAX_WAIT_S) invalid("timeout_s must be between 1 and $MAX_WAIT_S")
        val baseline = RemoteStatus.of(task.state)
        var elapsedMs = 0L
        var current = task
        while (!RemoteStatus.finished(RemoteStatus.of(current.state))
            && RemoteStatus.of(current.state) == baseline
            && elapsedMs < timeoutS.toLong() * 1000
        ) {
            // The last slice is cut so total sleep never passes the timeout, for example pollMs
            // 300 with 1 s gives 300, 300, 300, 100.
            val slice = minOf(pollMs, timeoutS.toLong() * 1000 - elapsedMs)
            delay(slice)
            elapsedMs += slice
            // If the task disappears mid-wait, the loop stops and the last snapshot seen is
            // returned.
            current = tasks.get(task.id) ?: break
        }
        // A task already finished at the start returns at once with the flag false.
        return RemoteWait(
            current,
            RemoteStatus.of(current.state) != baseline,
        )
    }

    fun answer(id: String, text: String): String {
        val task = get(id)
        val answer = required(text, "text", MAX_ANSWER)
        when (RemoteStatus.of(task.state)) {
            "waiting_for_answer" -> Unit
            "waiting_on_phone" -> throw RemoteTaskError.NeedsPhone()
            else -> conflict(
                "Task ${task.id} is not waiting for an answer (status ${RemoteStatus.of(task.state)}).",
            )
        }
        // False means the question closed between the status read and this call.
        if (!tasks.answer(task.id, answer)) throw RemoteTaskError.QuestionClosed()
        return task.id
    }

    fun steer(id: String, text: String): RemoteSteerReceipt {
        val task = get(id)
        val instruction = required(text, "text", MAX_STEER)
        when (RemoteStatus.of(task.state)) {
            "waiting_on_phone" -> throw RemoteTaskError.NeedsPhone()
            "running" -> Unit
            else -> conflict(
                "Task ${task.id} is not running (status ${RemoteStatus.of(task.state)}). " +
                    "Answer an open question or wait for it to run; steering does not start or resume a task.",
            )
        }
        // A null event id means the task did not accept the instruction.
        val eventId = tasks.steer(task.id, instruction)
        if (eventId == null) {
            conflict("The task no longer accepts instructions; check its status. No new task was started.")
        }
        return RemoteSteerReceipt(taskId = task.id, messageId = eventId)
    }

    fun cancel(id: String): RemoteCancellation {
        val task = get(id)
        val status = RemoteStatus.of(task.state)
        // Finished tasks report accepted false with their status and never reach the port.
        if (RemoteStatus.finished(status)) {
            return RemoteCancellation(taskId = task.id, accepted = false, status = status)
        }
        return RemoteCancellation(taskId = task.id, accepted = tasks.cancel(task.id))
    }

    // —— Argument validation. ——

    private fun required(value: String, name: String, max: Int): String {
        val text = value.trim()
        if (text.isEmpty()) invalid("$name is required and must be a non-empty string")
        // The length limit applies to the trimmed text, so surrounding whitespace does not count.
        if (text.length > max) invalid("$name is too long (at most $max characters)")
        return text
    }

    private fun invalid(message: String): Nothing =
        throw RemoteTaskError.General(RemoteTaskError.Code.INVALID_ARGUMENT, message)

    private fun conflict(message: String): Nothing =
        throw RemoteTaskError.General(RemoteTaskError.Code.CONFLICT, message)
}
