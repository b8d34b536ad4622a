package com.pelberio.mika.browser

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A page the user opened in the browser. */
@Serializable
data class RecentPage(val url: String, val title: String, val openedAtMs: Long)

/** The pages last opened in the browser, newest first, kept in [file]. */
class RecentPages(private val file: File, private val clock: () -> Long = System::currentTimeMillis) {
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<RecentPage>> = _entries.asStateFlow()

    /** [url] was opened (or its [title] arrived): it moves to the top. */
    fun add(url: String, title: String) = update { list ->
        (listOf(RecentPage(url, title, clock())) + list.filterNot { it.url == url }).take(MAX)
    }

    fun clear() = update { emptyList() }

    @Synchronized
    private fun update(change: (List<RecentPage>) -> List<RecentPage>) {
        val next = change(_entries.value)
        _entries.value = next
        file.parentFile?.mkdirs()
        file.writeText(Json.encodeToString(SERIALIZER, next))
    }

    private fun load(): List<RecentPage> =
        runCatching { Json.decodeFromString(SERIALIZER, file.readText()) }.getOrDefault(emptyList())

    companion object {
        const val MAX = 12
        private val SERIALIZER = ListSerializer(RecentPage.serializer())
    }
}
