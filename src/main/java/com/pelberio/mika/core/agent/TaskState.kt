package com.pelberio.mika.core.agent

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.verify.AnswerSource

/** Why a run ended as failed. */
enum class FailKind { Model, Guard, StepLimit, Environment, Interrupted, GaveUp }

/** Why a run is held before its next step; [queued] when it waits for a free slot. */
data class GateReason(
    val code: String,
    val why: String = "",
    val resumable: Boolean = false,
    val needsUser: Boolean = false,
) {
    val queued: Boolean get() = code == "queued"
}

/** How far a run is through a counted stretch of steps. */
sealed class RunProgress {
    /** Step [k] of [n] of a replayed route. */
    data class Replay(val k: Int, val n: Int) : RunProgress()
}

/** Where a run stands. */
sealed class TaskState {
    /** An end state: the run does not go on. */
    sealed interface Terminal

    data object Idle : TaskState()

    data class Running(
        val step: Int,
        val note: String = "",
        val narration: String? = null,
        val reason: String? = null,
        val tool: String? = null,
        val stage: String? = null,
        /** A short text previewing what the run is about to do. */
        val preview: String? = null,
        val replay: RunProgress.Replay? = null,
    ) : TaskState() {
        /** Progress to show beside the step; only a replay counts its steps. */
        val progress: RunProgress? get() = replay
    }

    data class Held(val reason: GateReason) : TaskState()

    data class WaitingTakeover(
        val reason: String,
        val message: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : TaskState()

    data class WaitingInput(val prompt: String, val options: List<String>? = null) : TaskState()

    data class WaitingConfirmation(val request: ConfirmationRequest) : TaskState()

    data class Succeeded(
        val answer: String,
        val verified: Boolean = true,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val reviewed: Boolean = true,
        val doubtful: Boolean = false,
        /** Where the answer's facts were read. */
        val sources: List<AnswerSource> = emptyList(),
        /** Paths of files the run left for the user. */
        val artifacts: List<String> = emptyList(),
    ) : TaskState(), Terminal

    data class Failed(val reason: String, val kind: FailKind) : TaskState(), Terminal

    data object Cancelled : TaskState(), Terminal
}
