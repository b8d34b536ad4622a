package com.pelberio.mika.record

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.record.RunSummary
import java.io.File

/**
 * One open run in the [RunStore]: events go to events.jsonl and update run.json, saved screens to
 * screens/ as JPEG; [close] hands the run's metrics on.
 */
class RunHandle(
    private val id: String,
    private val dir: File,
    initial: RunSummary,
    private val encode: (ByteArray) -> ByteArray,
    private val onMetrics: (RunMetrics) -> Unit,
) : RunSink {
    val runId: String get() = id
    private var summary = initial
    private var metrics = RunMetrics(id, initial.startedAtMs)
    private var closed = false

    init {
        writeSummary()
    }

    @Synchronized
    override fun event(e: RunEvent) {
        if (closed) return
        File(dir, RunStore.EVENTS).appendText(RunEvent.encode(e) + "\n")
        summary = summary.with(e)
        metrics = metrics.with(e)
        writeSummary()
    }

    override fun media(mediaId: Int, png: ByteArray) {
        val file = File(dir, RunStore.screenPath(mediaId))
        file.parentFile?.mkdirs()
        file.writeBytes(encode(png))
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        onMetrics(metrics)
    }

    private fun writeSummary() {
        val tmp = File(dir, RunStore.RUN_JSON + ".tmp")
        tmp.writeText(RunEvent.json.encodeToString(RunSummary.serializer(), summary))
        check(tmp.renameTo(File(dir, RunStore.RUN_JSON))) { "rename failed" }
    }
}
