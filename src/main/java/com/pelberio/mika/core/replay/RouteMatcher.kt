package com.pelberio.mika.core.replay

import com.pelberio.mika.replay.FileRouteStore

/**
 * Picks the saved route for a task: one in use whose goal is the task (its {N} slots taking the
 * task's words), and whose apps are at the versions it was saved with ([versionOf] gives an
 * app's installed version).
 */
class RouteMatcher(val store: FileRouteStore, private val versionOf: (String) -> String?) {
    fun choose(task: String): RouteChoice? {
        val words = FileRouteStore.norm(task)
        return store.all().asSequence()
            .filter { r -> !r.disabled && r.pinnedPackageVersions.all { (pkg, v) -> versionOf(pkg) == v } }
            .mapNotNull { r -> slots(FileRouteStore.norm(r.goal), words)?.let { RouteChoice(r, it) } }
            .maxByOrNull { it.route.successes }
    }

    /** The slot values when [task] fits [goal], else null. */
    private fun slots(goal: String, task: String): List<String>? {
        if (!SLOT.containsMatchIn(goal)) return if (goal == task) emptyList() else null
        val order = SLOT.findAll(goal).map { it.groupValues[1].toInt() }.toList()
        val pattern = goal.split(SLOT).joinToString("(.+?)") { Regex.escape(it) }
        val m = Regex("^$pattern$").find(task) ?: return null
        val byNumber = order.zip(m.groupValues.drop(1)).toMap()
        return (1..(order.maxOrNull() ?: 0)).map { byNumber[it] ?: return null }
    }

    private companion object {
        val SLOT = Regex("""\{(\d+)\}""")
    }
}
