package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent

/**
 * The step events the recorder has written down so far, or null when there is
 * no run id, no store, or the read fails.
 */
internal suspend fun TaskRun.recordedEvents(runId: String?, kit: TaskRun.LearnKit?): List<RunEvent>? {
    if (runId == null) return null
    // A failed read gives null, the same as having no store.
    return try {
        kit?.runStore?.events(runId)
    } catch (t: Throwable) {
        null
    }
}
