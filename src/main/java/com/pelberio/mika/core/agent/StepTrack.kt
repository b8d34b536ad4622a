package com.pelberio.mika.core.agent

/** What the router knows of a step. */
data class StepContext(val step: Int, val hasImage: Boolean, val recovering: Boolean)

/** Per-run step facts: the step after a recovery (a replay hand-back) is marked as such. */
class StepTrack {
    private var recovery = false

    /** The facts of [step]; a recovery mark counts for this one step. */
    fun context(step: Int, hasImage: Boolean): StepContext =
        StepContext(step, hasImage, recovery).also { recovery = false }

    fun markRecovery() { recovery = true }
}
