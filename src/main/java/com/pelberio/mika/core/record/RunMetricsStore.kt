package com.pelberio.mika.core.record

import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/** The metrics of past runs, one JSON line each, oldest first. */
class RunMetricsStore(private val file: File) {
    @Synchronized
    fun append(m: RunMetrics) {
        file.parentFile?.mkdirs()
        file.appendText(RunEvent.json.encodeToString(RunMetrics.serializer(), m) + "\n")
    }

    /** Rewrites the line of [runId] with [change]; a run without a line is left alone. */
    @Synchronized
    fun update(runId: String, change: (RunMetrics) -> RunMetrics) {
        val list = all()
        if (list.none { it.runId == runId }) return
        val tmp = File(file.path + ".tmp")
        tmp.writeText(list.joinToString("") {
            RunEvent.json.encodeToString(RunMetrics.serializer(), if (it.runId == runId) change(it) else it) + "\n"
        })
        check(tmp.renameTo(file)) { "rename failed" }
    }

    /** Every readable line; a line that does not parse is skipped. */
    @Synchronized
    fun all(): List<RunMetrics> = if (!file.isFile) emptyList() else file.readLines()
        .filter { it.isNotBlank() }
        .mapNotNull { runCatching { RunEvent.json.decodeFromString(RunMetrics.serializer(), it) }.getOrNull() }

    fun byIds(ids: Set<String>): Map<String, RunMetrics> = all().filter { it.runId in ids }.associateBy { it.runId }

    /** The last [n] runs, oldest first. */
    fun recent(n: Int): List<RunMetrics> = all().takeLast(n)

    companion object {
        fun export(list: List<RunMetrics>): String =
            RunEvent.json.encodeToString(ListSerializer(RunMetrics.serializer()), list)
    }
}
