package com.pelberio.mika.core.run

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/** A [RunStore] kept as one JSON file, rewritten whole (through a temporary file) on each save. */
class FileRunStore(private val file: File) : RunStore {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(StoredRun.serializer())
    private val records: LinkedHashMap<RunId, StoredRun> by lazy {
        val list = runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())
        list.associateByTo(LinkedHashMap()) { it.id }
    }

    @Synchronized
    override fun save(record: StoredRun) {
        records[record.id] = record
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, records.values.toList()))
        check(tmp.renameTo(file)) { "rename failed" }
    }

    @Synchronized
    override fun get(id: RunId): StoredRun? = records[id]

    @Synchronized
    override fun all(): List<StoredRun> = records.values.toList()

    @Synchronized
    override fun interruptUnfinished(live: Set<RunId>): List<StoredRun> = super.interruptUnfinished(live)
}
