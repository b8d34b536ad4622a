package com.pelberio.mika.core.memory

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The user's memories, kept as one JSON file at [file]. */
class MemoryStore(
    private val file: File,
    /** The time memories are stamped with. */
    val clock: () -> Long = System::currentTimeMillis,
    private val limit: Int = MAX_ITEMS,
) {
    private var loadFailed = false
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<MemoryItem>> = _items.asStateFlow()

    private fun load(): List<MemoryItem> = try {
        if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList()
    } catch (e: Exception) {
        loadFailed = true
        emptyList()
    }

    /**
     * Adds an active memory. Fails with [MemoryRejected]: too_long (blank or over 200 characters),
     * sensitive (content or a keyword holds what [SensitiveFilter] catches), memory_full, or
     * unavailable when the file cannot be written.
     */
    @Synchronized
    fun add(kind: MemoryKind, content: String, keywords: List<String>, source: MemorySource): Result<Change> {
        val text = content.trim()
        if (text.isEmpty() || text.length > MAX_CONTENT) return Result.failure(MemoryRejected("too_long"))
        if ((listOf(text) + keywords).any { SensitiveFilter.hit(it) != null }) return Result.failure(MemoryRejected("sensitive"))
        val now = _items.value
        if (now.size >= limit) return Result.failure(MemoryRejected("memory_full"))
        val item = MemoryItem(UUID.randomUUID().toString(), text, kind, MemoryStatus.active, keywords.map { it.trim() }.filter { it.isNotEmpty() }, source)
        return try {
            write(now + item)
            Result.success(Change.Added(item))
        } catch (e: IOException) {
            Result.failure(MemoryRejected("unavailable"))
        }
    }

    /**
     * Rewrites memory [id] with [transform]; an edited content is checked as [add] checks it.
     * Fails with [MemoryRejected] not_found when there is no such memory.
     */
    @Synchronized
    fun update(id: String, transform: (MemoryItem) -> MemoryItem): Result<MemoryItem> {
        val now = _items.value
        val old = now.firstOrNull { it.id == id } ?: return Result.failure(MemoryRejected("not_found"))
        val item = transform(old).let { it.copy(content = it.content.trim()) }
        if (item.content.isEmpty() || item.content.length > MAX_CONTENT) return Result.failure(MemoryRejected("too_long"))
        if ((listOf(item.content) + item.keywords).any { SensitiveFilter.hit(it) != null }) return Result.failure(MemoryRejected("sensitive"))
        return try {
            write(now.map { if (it.id == id) item else it })
            Result.success(item)
        } catch (e: IOException) {
            Result.failure(MemoryRejected("unavailable"))
        }
    }

    @Synchronized
    fun remove(id: String) {
        write(_items.value.filter { it.id != id })
    }

    /** Removes every memory, on disk too. */
    @Synchronized
    fun wipe() {
        if (file.exists() && !file.delete()) throw IOException("cannot delete $file")
        loadFailed = false
        _items.value = emptyList()
    }

    private fun write(list: List<MemoryItem>) {
        if (loadFailed) throw IOException("cannot read $file")
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, list))
        if (!tmp.renameTo(file)) throw IOException("cannot replace $file")
        _items.value = list
    }

    companion object {
        const val MAX_CONTENT = 200
        const val MAX_ITEMS = 500
        private val json = Json { ignoreUnknownKeys = true }
        private val serializer = ListSerializer(MemoryItem.serializer())
    }
}
