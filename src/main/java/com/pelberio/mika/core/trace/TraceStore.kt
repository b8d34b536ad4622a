package com.pelberio.mika.core.trace

import java.io.File

/** The detailed traces kept under [dir], one directory per run, within [limitBytes] in all. */
class TraceStore(private val dir: File, limitBytes: Long) {
  private val disk = TraceDisk(dir, limitBytes)
  private val active = mutableMapOf<String, RunTrace>()
  @Volatile private var limit = limitBytes

  fun setStorageLimit(bytes: Long) {
    disk.setLimit(bytes)
    limit = bytes
  }

  /** Starts recording [runId]; null when the id is unusable, already traced or there is no room. */
  @Synchronized
  internal fun start(runId: String): RunTrace? {
    if (!TraceDisk.RUN_ID.matches(runId) || runId in active) return null
    val runDir = File(dir, runId)
    if (!disk.open(runDir)) return null
    val archive = TraceArchive(runDir, disk)
    return try {
      archive.initialize()
      // One run may fill the whole store; the disk refuses what does not fit.
      RunTrace(archive, minOf(limit, Int.MAX_VALUE.toLong()).toInt()).also { active[runId] = it }
    } catch (e: Exception) {
      disk.close(runDir)
      null
    }
  }

  internal fun finish(trace: RunTrace) {
    trace.finish()
    synchronized(this) { active.remove(trace.archive.runId) }
    disk.close(trace.archive.dir)
  }

  /** Ends every trace still recording (tracing was turned off). */
  fun stopAll() {
    synchronized(this) { active.values.toList() }.forEach(::finish)
  }

  @Synchronized
  fun recording(runId: String): Boolean = runId in active

  /** The stored trace of [runId], or null when there is none. */
  fun archive(runId: String): TraceArchive? {
    if (!TraceDisk.RUN_ID.matches(runId)) return null
    val runDir = File(dir, runId)
    return TraceArchive(runDir, disk).takeIf { it.root.isFile }
  }

  /** [previous] again while it still names the stored trace of [runId], else a fresh look-up. */
  fun read(runId: String, previous: TraceArchive?): TraceArchive? =
    previous?.takeIf { it.runId == runId && it.root.isFile } ?: archive(runId)
}
