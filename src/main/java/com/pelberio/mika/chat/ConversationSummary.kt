package com.pelberio.mika.chat

/** One row of [ConversationStore.list]: [title] is the given name or the first question. */
data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val pinnedAt: Long?,
    val page: PageOrigin?,
    val branchOf: BranchOrigin?,
)

/** The web page a conversation was started about. */
data class PageOrigin(val url: String, val host: String, val title: String)

/** Where a branch came from: [parentTurn] of [parentId], copied through it when [afterTurn], else up to it. */
data class BranchOrigin(val parentId: String, val parentTurn: Int, val afterTurn: Boolean, val at: Long)

/** The conversation shown in the chat area: an existing one, or a new chat not yet on disk. */
sealed class CurrentChat {
    data class Open(val id: String) : CurrentChat()
    object Fresh : CurrentChat()
}

/** A file imported into a request: its [name], [size] in bytes, sandbox path [savedAs] and shared [uri]. */
data class SharedFile(val name: String, val size: Long, val savedAs: String, val uri: String)

/** What copying a branch's inbox did; [truncated] = over the size cap, nothing copied. */
data class BranchCopyResult(val copiedFiles: Int, val skippedFiles: Int = 0, val truncated: Boolean = false)

/** What deleting a conversation also ends: a [runningTask], its [schedules] and [messageCount] turns. */
data class DeleteImpact(val runningTask: Boolean, val schedules: Int, val messageCount: Int = 0)
