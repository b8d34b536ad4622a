package com.pelberio.mika.ui

import com.pelberio.mika.replay.FileRouteStore

/** Clear the route store and return the count left afterwards. */
internal suspend fun FileRouteStore.clearAndCountRoutes(): Int {
    // Counted after clear, so the result reports what actually remains.
    clear()
    return count()
}
