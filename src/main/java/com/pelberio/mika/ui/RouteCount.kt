package com.pelberio.mika.ui

import com.pelberio.mika.replay.FileRouteStore

/** Route-store count, or null when counting fails. */
internal suspend fun FileRouteStore.routeCountOrNull(): Int? =
    runCatching { count() }.getOrNull()
