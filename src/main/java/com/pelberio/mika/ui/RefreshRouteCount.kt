package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState

import com.pelberio.mika.replay.FileRouteStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clear the stored routes on the IO dispatcher and publish the new count. */
internal suspend fun refreshRouteCount(
    routes: FileRouteStore,
    routeCount: MutableState<Int?>,
) {
    // Assigned only after the IO work returns; a throw leaves the previous count unchanged.
    routeCount.value = withContext(Dispatchers.IO) { routes.clearAndCountRoutes() }
}
