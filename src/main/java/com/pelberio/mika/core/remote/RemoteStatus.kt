/*
 * Translates a task's TaskState into the status strings and JSON object of the remote protocol.
 * of() picks one status per state, and finished() tells whether a status is terminal. describe()
 * builds the task object in a fixed order: common fields, then the fields for the state's case,
 * then answerable and any steers. describe() calls of() on the same local state it describes, so
 * the status and detail fields always agree.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Maps the local [TaskState] onto the protocol's status strings plus the
 * detail fields the state carries.
 */
object RemoteStatus {
    const val STARTING = "starting"          // Idle or no state yet
    const val QUEUED = "queued"              // Held and queued
    const val RUNNING = "running"
    const val PAUSED = "paused"              // Held, not queued
    const val WAITING_FOR_ANSWER = "waiting_for_answer"
    const val WAITING_ON_PHONE = "waiting_on_phone"  // Held needing the user / WaitingConfirmation / WaitingTakeover
    const val DONE = "done"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"

    const val ON_PHONE_NOTE =
        "This step needs the user on the phone and cannot be answered remotely. Mika has shown its usual notification there; keep waiting or cancel the task."

    /**
     * A Held state whose reason has both needsUser and queued set gives waiting_on_phone, because
     * needsUser is tested first. This when has no else branch, so a new TaskState subtype will not
     * compile until it gets a branch here.
     */
    fun of(state: TaskState?): String = when (state) {
        null, TaskState.Idle -> STARTING
        is TaskState.Running -> RUNNING
        is TaskState.Held -> when {
            state.reason.needsUser -> WAITING_ON_PHONE
            state.reason.queued -> QUEUED
            else -> PAUSED
        }
        is TaskState.WaitingInput -> WAITING_FOR_ANSWER
        is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> WAITING_ON_PHONE
        is TaskState.Succeeded -> DONE
        is TaskState.Failed -> FAILED
        TaskState.Cancelled -> CANCELLED
    }

    /** done / failed / cancelled — the task will never change again. */
    fun finished(status: String): Boolean = status == DONE || status == FAILED || status == CANCELLED

    /**
     * The task object: the common fields plus the ones that belong to the
     * current status.
     */
    fun describe(t: RemoteTask): JsonObject = buildJsonObject {
        val state = t.state
        val status = of(state)
        put("task_id", t.id)
        put("status", status)
        put("conversation", t.conversation)
        put("goal", t.goal)
        put("started_at_ms", t.createdAtMs)
        when (state) {
            is TaskState.Running -> {
                // The first non-null of narration, reason and note is chosen before the blank
                // check. For example, narration "" with reason "tapping" gives "", which is blank,
                // so no progress field is written.
                put("step", state.step)
                (state.narration ?: state.reason ?: state.note)
                    .takeIf { it.isNotBlank() }?.let { put("progress", it) }
            }
            is TaskState.Held -> {
                put("waiting_for", state.reason.code)
                state.reason.why.takeIf { it.isNotBlank() }?.let { put("progress", it) }
                // A held task that needs the user gets the same on-phone note as the confirmation
                // and takeover cases.
                if (state.reason.needsUser) put("note", ON_PHONE_NOTE)
            }
            is TaskState.WaitingInput -> {
                put("question", state.prompt)
                // Options are written only when the list is non-null and non-empty; otherwise the
                // key is absent.
                if (!state.options.isNullOrEmpty()) {
                    putJsonArray("options") { state.options.forEach { add(it) } }
                }
                put("note", "Mika is asking a question. Answer this question remotely or on the phone.")
            }
            is TaskState.WaitingConfirmation -> {
                put("waiting_for", "confirmation")
                put("app", state.request.app)
                put("note", ON_PHONE_NOTE)
            }
            is TaskState.WaitingTakeover -> {
                put("waiting_for", "hand_to_user")
                put("reason", state.reason)
                put("message", state.message)
                put("note", ON_PHONE_NOTE)
            }
            is TaskState.Succeeded -> {
                put("answer", state.answer)
                // `verified` is only present when the answer was reviewed.
                if (state.reviewed) put("verified", state.verified)
                // verification_note is written whenever a note exists, even when reviewed is false
                // and verified is left out.
                state.note?.let { put("verification_note", it) }
                if (state.unconfirmed.isNotEmpty()) {
                    putJsonArray("unconfirmed") { state.unconfirmed.forEach { add(it) } }
                }
            }
            is TaskState.Failed -> {
                put("reason", state.reason)
                // Uses the enum constant's name in lower case, so a constant named AB_C appears as
                // ab_c.
                put("failure_kind", state.kind.name.lowercase())
            }
            else -> Unit // No state / Idle / Cancelled: nothing more to say
        }
        // True only while a question waits for an answer.
        put("answerable", state is TaskState.WaitingInput)
        // The steers key is omitted when there are no steers, rather than sent as an empty array.
        if (t.steers.isNotEmpty()) {
            putJsonArray("steers") {
                t.steers.forEach { s ->
                    add(buildJsonObject {
                        put("message_id", s.messageId)
                        put("state", s.state)
                    })
                }
            }
        }
    }
}
