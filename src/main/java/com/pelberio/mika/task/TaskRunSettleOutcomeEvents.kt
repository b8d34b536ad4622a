package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.record.RunStore

/**
 * The run as it was recorded, read back from the store.
 */
internal suspend fun eventsOf(store: RunStore, runId: String): List<RunEvent> =
    store.events(runId)
