package com.pelberio.mika.task

/**
 * Called when the target app leaves the foreground. Once control has been
 * handed over this is ignored; otherwise the gate is told and the current
 * state is published again.
 */
internal suspend fun TaskRun.onTargetMovedAway() {
    if (handoverRef?.handedOver == true) return
    // With no gate, the current state is still published again.
    gate?.onTaskMovedAway()
    publish(_state.value)
}
