package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** Cancels a held takeover. */
internal suspend fun cancelTakeover(takeover: Takeover) {
    // Only the takeover's own cancel runs here; no task state is touched.
    takeover.cancel()
}
