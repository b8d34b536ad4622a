package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.RouteRecorder
import com.pelberio.mika.core.tool.ToolIndex

/**
 * Records the run as a replayable route and stores it, replacing any earlier
 * one. A failure is logged, not thrown.
 */
internal suspend fun TaskRun.saveRoute(goal: String, events: List<RunEvent>, index: ToolIndex) {
    try {
        // A null from the recorder returns here without storing, so any earlier route is kept.
        val route = RouteRecorder.record(goal, events, System.currentTimeMillis(), index)
            ?: return
        // Record each app's installed version as the route is saved. An app whose
        // version cannot be read (for example, one that is no longer installed) is
        // left out of the map.
        val packages = route.packages.mapNotNull { pkg ->
            runCatching { service.packageManager.getPackageInfo(pkg, 0).versionName }
                .getOrNull()?.let { pkg to it }
        }.toMap()
        routeStore.putReplacing(route.copy(pinnedPackageVersions = packages))
    } catch (t: Throwable) {
        // Every failure, including the store write, is logged here so the caller carries on.
        Log.w("MikaTask", "route not saved", t)
    }
}
