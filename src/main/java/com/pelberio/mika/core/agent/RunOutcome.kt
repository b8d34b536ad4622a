package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

/** How far a finished run got what was asked, as judged after it ended. */
enum class RunOutcome(val wire: String) {
    Done("done"), Partial("partial"), NotPossible("not_possible"), Unknown("unknown");
}

/** Whether a run counts as really done, so that what it did may be learned from. */
object LearnGate {
    fun done(end: TaskState, outcome: RunOutcome): Boolean =
        end is TaskState.Succeeded && end.verified && !end.doubtful && end.unconfirmed.isEmpty() &&
            outcome == RunOutcome.Done
}

/** The outcome a finished run was judged to have, as recorded with its run. */
data class JudgedOutcome(val outcome: RunOutcome) {
    fun event(now: Long): RunEvent = RunEvent.OutcomeJudged(now, outcome.wire)

    companion object {
        /**
         * How far [end] got: an answer whose review read it is done (whether it held up is the
         * review's verdict), one nobody checked unknown; a run that gave up could not be done, one
         * stopped by its step limit or a guard got part of the way. A cancelled run is not judged.
         */
        fun of(end: TaskState): JudgedOutcome? = when (end) {
            is TaskState.Succeeded -> JudgedOutcome(if (end.reviewed) RunOutcome.Done else RunOutcome.Unknown)
            is TaskState.Failed -> JudgedOutcome(when (end.kind) {
                FailKind.GaveUp -> RunOutcome.NotPossible
                FailKind.StepLimit, FailKind.Guard -> RunOutcome.Partial
                else -> RunOutcome.Unknown
            })
            else -> null
        }
    }
}
