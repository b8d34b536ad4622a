package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.ui.Exchange

/**
 * A live task run as it stands at [state], shown through [exchange]; it is on screen while it has a
 * display or frames to show.
 */
fun CapsuleRun(run: TaskRun, state: TaskState, exchange: Exchange?): CapsuleRun = CapsuleRun(
    run.key, run.conversationId, state, run.takeoverStage.value, run.goal, exchange, run.runId.value,
    steers = run.steers.value, onScreen = run.displayId.value >= 0 || run.frames.value != null,
)
