package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.flow.combine

/**
 * Pipe the Takeover's stage flow, re-emitted whenever its stage or problem changes, into
 * TaskRun's outward-facing _takeoverStage.
 */
internal suspend fun TaskRun.collectStages(handover: Takeover) {
    // combine emits only once both flows have emitted; a problem change re-emits the unchanged
    // stage.
    combine(handover.stage, handover.problem) { st, _ -> st }.collect {
        _takeoverStage.value = it
        // Re-post the notifications so they reflect the new stage.
        service.refreshNotifications(this@collectStages)
    }
}
