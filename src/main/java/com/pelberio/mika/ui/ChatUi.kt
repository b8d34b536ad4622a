package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote

/** What the chat screen shows. */
data class ChatUi(
    val conversationId: String? = null,
    val exchanges: List<Exchange> = emptyList(),
    val takeoverStage: Takeover.Stage = Takeover.Stage.None,
    val attachEnabled: Boolean = false,
    val composer: ComposerMode = ComposerMode.Idle,
    val pip: PipUi = PipUi(),
    val quote: QuoteMessage.Quote? = null,
    /** Prerequisites that kept the last send from starting a task. */
    val blocked: List<Problem>? = null,
    val attachments: List<PendingAttachment> = emptyList(),
    val importing: Boolean = false,
    val rejected: List<String> = emptyList(),
    val importProgress: Int = 0,
    val attachErrors: List<String> = emptyList(),
    val droppedAttachments: Int = 0,
    val takeoverBanner: Boolean = false,
    val waitingUser: Boolean = false,
    val sandboxActive: Boolean = false,
    val sharedFiles: List<SharedFile> = emptyList(),
    val runNotes: RunNotes? = null,
    val taskNotes: List<SteerNote> = emptyList(),
    val activeConversations: List<String> = emptyList(),
    /** Steers a run ended without taking, queued for their conversation's next turn. */
    val draftNotes: List<DraftNote> = emptyList(),
    val summarizing: Set<String> = emptySet(),
    /** Saved turns of the open conversation as last read after a store change. */
    val transcripts: Map<String, List<Exchange>> = emptyMap(),
    /** Conversations whose live round is parked while another one is shown. */
    val parked: Set<String> = emptySet(),
    val operatingPhone: Boolean = false,
    val transient: TransientScroll = TransientScroll(),
) {
    val selectedId: String? get() = conversationId
}

/** A steer carried past the end of [conversationId]'s run at [freedAt]. */
data class DraftNote(val note: SteerNote, val conversationId: String, val freedAt: Long)

/** How a conversation's message waits: queued until the conversation's run has ended. */
sealed interface MessageFlight {
    data class Queued(val notes: List<DraftNote>) : MessageFlight
}

/** The queued follow-up of each conversation that has one. */
fun flightsOf(ui: ChatUi): Map<String, MessageFlight> =
    ui.draftNotes.groupBy { it.conversationId }.mapValues { MessageFlight.Queued(it.value) }

/**
 * The tools the chats' runs used, with their labels, by conversation, kept while each streams: a chat
 * that stops streaming gives its lines up. [into] is the conversation the next lines go to.
 */
data class TransientScroll(val streams: Map<String, Map<String, String>> = emptyMap(), val into: String? = null) {
    val conversationIds: Set<String> get() = streams.keys

    fun streaming(conversationId: String) = copy(into = conversationId)

    fun withActivity(id: String, label: String): TransientScroll =
        into?.let { c -> copy(streams = streams + (c to (streams[c].orEmpty() + (id to label)))) } ?: this

    fun forgetStreams(active: List<String>) = copy(streams = streams.filterKeys { it in active })
}

/** What the composer does with what is typed: start a task, steer the running one, or answer it. */
enum class ComposerMode { Idle, Busy, Answer }

/** The agent's picture-in-picture window. */
data class PipUi(
    val visible: Boolean = false,
    val mode: PipMode = PipMode.Running,
    val expanded: Boolean = false,
    /** The user closed it for this run; it shows as a small handle. */
    val closed: Boolean = false,
)

enum class PipMode { Running, NeedsYou, Done }

/** A file picked to send with the next message. */
data class PendingAttachment(val uri: String, val name: String)

/** The staged attachments, at most [MAX], in the order they were picked. */
object AttachTray {
    const val MAX = 9

    data class Toggled(val items: List<PendingAttachment>, val full: Boolean)

    /** Adds [more] after [items], skipping ones already there; returns the list and how many did not fit. */
    fun add(items: List<PendingAttachment>, more: List<PendingAttachment>): Pair<List<PendingAttachment>, Int> {
        val fresh = more.filter { m -> items.none { it.uri == m.uri } }.distinctBy { it.uri }
        val room = (MAX - items.size).coerceAtLeast(0)
        return items + fresh.take(room) to (fresh.size - room).coerceAtLeast(0)
    }

    /** Removes [item] when staged, else adds it unless the tray is full. */
    fun toggle(items: List<PendingAttachment>, item: PendingAttachment): Toggled = when {
        items.any { it.uri == item.uri } -> Toggled(items.filterNot { it.uri == item.uri }, false)
        items.size >= MAX -> Toggled(items, true)
        else -> Toggled(items + item, false)
    }

    /** The 1-based place of [uri] among [selected], 0 when not staged. */
    fun order(selected: List<Any?>, uri: String): Int =
        selected.indexOfFirst { (it as? PendingAttachment)?.uri == uri } + 1
}

/** What the chat asks of learning: undo, approve and save memory notes, and act on skills. */
interface LearningActions {
    suspend fun undo(token: String): Boolean
    suspend fun approve(pendingId: String)
    fun viewSkill(draftId: String)
    suspend fun restoreSkill(name: String)
    suspend fun deleteSkill(name: String)
    suspend fun save(notes: RunNotes)
}
