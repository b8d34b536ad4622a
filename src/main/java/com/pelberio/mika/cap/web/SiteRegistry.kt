package com.pelberio.mika.cap.web

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A site in Mika's browser data: whether the user signed in there for Mika, and its last security check. */
@Serializable
data class SiteEntry(
    val host: String,
    val loggedInByUser: Boolean = false,
    val lastVisitMs: Long = 0L,
    val challengedAtMs: Long? = null,
) {
    /** The site showed a security check within the last [CHALLENGE_MS]. */
    fun challenged(now: Long): Boolean = challengedAtMs != null && now - challengedAtMs < CHALLENGE_MS

    companion object {
        const val CHALLENGE_MS = 7 * 24 * 3_600_000L
    }
}

/** The sites Mika's browser holds data for, kept in [file]. */
class SiteRegistry(private val file: File, private val clock: () -> Long = System::currentTimeMillis) {
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<SiteEntry>> = _entries

    fun remove(host: String) = update { list -> list.filterNot { it.host == host } }

    fun clear() = update { emptyList() }

    /** [site] showed a check of kind [reason] (one of [CHALLENGE_KINDS]). */
    fun challenged(site: String, reason: String) {
        val now = clock()
        edit(site) { it.copy(lastVisitMs = now, challengedAtMs = now) }
    }

    /** The user signed in to [host] for Mika. */
    fun markLoggedIn(host: String) {
        val now = clock()
        edit(host) { it.copy(loggedInByUser = true, lastVisitMs = now) }
    }

    private fun edit(host: String, change: (SiteEntry) -> SiteEntry) = update { list ->
        val old = list.firstOrNull { it.host == host } ?: SiteEntry(host)
        listOf(change(old)) + list.filterNot { it.host == host }
    }

    @Synchronized
    private fun update(change: (List<SiteEntry>) -> List<SiteEntry>) {
        val next = change(_entries.value)
        _entries.value = next
        file.parentFile?.mkdirs()
        file.writeText(Json.encodeToString(SERIALIZER, next))
    }

    private fun load(): List<SiteEntry> =
        runCatching { Json.decodeFromString(SERIALIZER, file.readText()) }.getOrDefault(emptyList())

    companion object {
        /** Takeover reasons that are a site's security check rather than the task's own need. */
        val CHALLENGE_KINDS: Set<String> = setOf("captcha", "access_blocked")

        private val SERIALIZER = ListSerializer(SiteEntry.serializer())
    }
}
