package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.prompt.Feedback

/** What [StuckAdvice] carries between rounds: stuck warnings in a row, and how often each text was typed where. */
data class StuckState(val warnings: Int = 0, val typed: Map<String, Int> = emptyMap())

/** One finished round as [StuckAdvice] reads it. */
data class StuckInput(
    val verdicts: List<GuardVerdict>,
    val progressed: Boolean,
    /** Text typed successfully this round ([StuckAdvice.typedText]), if any. */
    val typed: String?,
    val place: Place?,
)

/** The way out stuck advice points to: answer, or end the run as not done. */
internal val ANSWER_OR_FAILURE: String get() = Feedback.get("answer_or_failure")
