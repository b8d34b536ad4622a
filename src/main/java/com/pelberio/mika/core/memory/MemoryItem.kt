package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** What a memory is about; the names are the lowercase words the model passes. */
@Suppress("EnumEntryName")
enum class MemoryKind { fact, preference, procedure }

/** Whether a memory is in use or still waits for the user's approval. */
@Suppress("EnumEntryName")
enum class MemoryStatus { active, pending }

/** Where a memory came from: [kind] of source, the user's words [quote], when and in which conversation. */
@Serializable
data class MemorySource(
    val kind: String,
    val quote: String,
    val conversationId: String?,
    val at: Long,
    val origin: String?,
)

/** One remembered fact, preference or procedure about the user. */
@Serializable
data class MemoryItem(
    val id: String,
    val content: String,
    val kind: MemoryKind,
    val status: MemoryStatus,
    val keywords: List<String> = emptyList(),
    val source: MemorySource? = null,
    val pinned: Boolean = false,
    /** The content of the memory this one replaced, if any. */
    val replaces: String? = null,
)

/** A change made to the memory store. */
sealed class Change {
    data class Added(val item: MemoryItem) : Change()
}

/** Why the store refused a memory: too_long, sensitive, memory_full or unavailable. */
class MemoryRejected(val code: String) : Exception(code)
