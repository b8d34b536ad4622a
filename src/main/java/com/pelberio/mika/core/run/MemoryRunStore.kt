/*
 * Holds stored runs in memory by run id; all() returns a snapshot list in first-save order,
 * guarded by the instance lock.
 */
package com.pelberio.mika.core.run

/** In-memory run store. */
class MemoryRunStore : RunStore {
    private val records = linkedMapOf<RunId, StoredRun>()

    @Synchronized
    override fun save(record: StoredRun) {
        records[record.id] = record
    }

    @Synchronized
    override fun get(id: RunId): StoredRun? = records[id]

    @Synchronized
    override fun all(): List<StoredRun> = records.values.toList()
}
