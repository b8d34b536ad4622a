package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the chat screen state. Every change goes through _ui.update, and liveIndex, held and the
 * job fields are kept in step with it.
 */
class ChatViewModel(private val scope: CoroutineScope, private val actions: TaskActions, private val store: ConversationStore, private val serviceBusy: StateFlow<Boolean>, private val activeConversations: StateFlow<List<String>>, private val importAttachments: suspend (String, List<String>) -> ImportResult, private val clock: () -> Long,) {
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    // Index of the exchange of the running task, -1 when there is none.
    private var liveIndex = -1

    // Steers sent while a start waits for the service to become idle.
    private val held = mutableListOf<SteerNote>()

    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    private var screenSeen = false
    private var pipClosed = false

    // ====================== Attachments ======================

    /** Toggles one staged attachment. Returns false when the tray is full. */
    fun toggleAttachment(item: PendingAttachment): Boolean {
        val s = _ui.value
        if (!canAttach(s)) return true
        val r = AttachTray.toggle(s.attachments, item)
        _ui.update { it.copy(attachments = r.items) }
        return !r.full
    }

    fun removeAttachment(uri: String) {
        _ui.update { s -> s.copy(attachments = s.attachments.filterNot { it.uri == uri }) }
    }

    /**
     * Also resets the progress so the next import starts from zero.
     */
    fun dismissRejected() { _ui.update { it.copy(rejected = emptyList(), importProgress = 0) } }

    // ====================== Pip ======================

    /** The chat screen is showing: marks the run as seen once and, while the live
     *  exchange is still active, presents the pip. */
    internal fun onScreenOpened() {
        // Runs at most once per run, because begin resets screenSeen.
        if (liveIndex >= 0 && !screenSeen) {
            screenSeen = true
            _ui.update { s ->
                val e = s.exchanges.getOrNull(liveIndex)
                if (e != null && active(e.status)) s.copy(pip = gated(s.pip.copy(present = true))) else s
            }
        }
    }

    /** Applies the screen state to a pip: hidden until the screen has been seen,
     *  minimized once the user closed it. */
    private fun gated(p: PipUi): PipUi = when {
        // Not seen takes priority over closed, so a run the screen has not shown yet never shows
        // its pip at all.
        !screenSeen -> p.copy(present = false, pendingResume = false, minimized = false)   // not seen yet
        pipClosed -> p.copy(pendingResume = false, minimized = true)       // closed stays closed
        else -> p.copy(minimized = false)
    }

    // ====================== Quote ======================

    /** Quotes a message into the composer; it is folded into the next message
     *  sent. Replaces any previous quote; blank text is dropped. */
    fun quote(from: QuoteMessage.From, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        _ui.update { it.copy(quote = QuoteMessage.Quote(from, t)) }
    }

    fun clearQuote() { _ui.update { it.copy(quote = null) } }

    // ====================== Composer intents ======================

    /** Returns false when nothing was sent, e.g. while attachments are importing
     *  or prerequisites are missing. */
    fun send(text: String, check: Prerequisites.Check): Boolean {
        // Re-read the parallel preference before deciding how to send.
        refreshParallel()
        val s = _ui.value
        if (s.importing) return false  // attachments still importing
        val sent = sendQuoted(text.trim(), s, check)
        // The quote goes out with this message only.
        if (sent) _ui.update { it.copy(quote = null) }
        return sent
    }

    private fun sendQuoted(words: String, s: ChatUi, check: Prerequisites.Check): Boolean {
        // With staged attachments an idle composer starts a task that imports them first.
        if (s.composer == ComposerMode.Idle && s.attachments.isNotEmpty()) {
            // Words may be empty here, because attachments alone are enough to send. An empty
            // prompt is caught after the import.
            return sendWithAttachments(QuoteMessage.compose(s.quote, words), s.attachments, check)
        }
        if (words.isEmpty()) return false
        val bound = QuoteMessage.compose(s.quote, words)
        when (s.composer) {
            // In parallel mode answer only a conversation that is still waiting for one.
            ComposerMode.Answer -> {
                if (!parallel()) {
                    actions.answer(bound)
                } else {
                    val cid = _ui.value.conversationId
                    val waits = activeConversations.value
                    if (cid != null && waits.contains(cid)) actions.answerIn(cid, bound)
                    // otherwise the question is gone and the answer is dropped
                }
                // Counts as sent even when the answer is dropped, so the composer treats the input
                // as handled.
                return true
            }
            ComposerMode.Busy -> return steer(bound, check)
            ComposerMode.Idle -> {
                if (!check.canStartTask) {
                    _ui.update { it.copy(missing = check.blockers) }   // show the missing prerequisites
                    return false
                }
                begin(bound, s.conversationId ?: store.newConversation())
                return true
            }
        }
    }

    /**
     * Imports the attachments into the conversation first, adds the imported ones
     * to the prompt, then starts the task. `importing` blocks other sends until
     * the import is done.
     */
    private fun sendWithAttachments(text: String, items: List<PendingAttachment>, check: Prerequisites.Check): Boolean {
        if (!check.canStartTask) {
            _ui.update { it.copy(missing = check.blockers) }   // show the missing prerequisites
            return false
        }
        // The conversation is created before the import so the files land in the same conversation
        // the task will run in.
        val id = _ui.value.conversationId ?: store.newConversation()
        _ui.update { it.copy(conversationId = id, importing = true, rejected = emptyList(), importProgress = 0) }
        scope.launch {
            // A failed import rejects every attachment.
            val r = try {
                importAttachments(id, items.map { it.uri })
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Reports every staged attachment as rejected by name.
                ImportResult(emptyList(), items.map { it.name })
            }
            val prompt = withAttachments(text, r.added)
            _ui.update { it.copy(importing = false, attachments = emptyList(), rejected = r.rejected) }
            // Start only if there is something to send and the chat is still this idle conversation.
            val s = _ui.value
            // The import can take a while. If the user switched conversations or a task began in
            // the meantime, the prompt is dropped instead of starting a second run.
            if (prompt.isNotEmpty() && s.conversationId == id && s.composer == ComposerMode.Idle) begin(prompt, id)
        }
        return true
    }

    private fun begin(goal: String, id: String) {
        // A new run stops any lingering work from the previous one.
        lingerJob?.cancel()
        markCurrent(CurrentChat.Open(id))
        // The pip stays hidden until onScreenOpened runs for this run.
        screenSeen = false   // a fresh run
        pipClosed = false  // a fresh run's pip may show (closing is per-run)
        // Add the live exchange before the task starts.
        _ui.update { s ->
            liveIndex = s.exchanges.size
            val rec = Exchange(text = goal, transcript = emptyList(), status = ExchangeStatus.Working, streaming = true, startedAtMs = clock())
            s.copy(
                conversationId = id, exchanges = s.exchanges + rec, missing = null,
                pip = gated(PipUi(present = true)), composer = ComposerMode.Busy, attachments = emptyList(),
            )
        }
        // In parallel mode a busy service does not delay the start.
        if (serviceBusy.value && !parallel()) {
            // Another task still holds the service: mark the exchange and start
            // once the service is idle.
            _ui.update {
                val exs = it.exchanges.toMutableList()
                exs[liveIndex] = exs[liveIndex].copy(error = tr(R.string.chat_wait_previous_task))
                it.copy(exchanges = exs)
            }
            pendingStart = scope.launch {
                // Suspends until the service reports idle. If it is already idle, this resumes at
                // once.
                serviceBusy.first { !it }
                // Cleared before starting, so steers sent from now on go straight to actions.steer
                // instead of into held.
                pendingStart = null
                actions.start(goal, id)
                // Replay steers sent while waiting.
                val queued = held.toList()
                held.clear()
                queued.forEach { actions.steer(id, it.id, it.text) }
            }
        } else {
            actions.start(goal, id)
        }
    }

    private fun steer(text: String, check: Prerequisites.Check): Boolean {
        val s = _ui.value
        val id = s.conversationId ?: return false
        // Guards the exs[liveIndex] writes below. A negative value means there is no running task.
        if (liveIndex >= s.exchanges.size || liveIndex < 0) return false  // the recorded bubble is gone
        if (!check.canStartTask) {
            _ui.update { it.copy(missing = check.blockers) }
            return false
        }
        // The random id lets a held note be replayed later under the same id it has in the bubble.
        val note = SteerNote(UUID.randomUUID().toString(), text, SteerState.Pending)
        _ui.update {
            val exs = it.exchanges.toMutableList()
            exs[liveIndex] = exs[liveIndex].copy(steers = exs[liveIndex].steers + note)
            it.copy(exchanges = exs)
        }
        val starting = pendingStart
        // A finished or cancelled pending start means the task already started or never will, so
        // the note goes out directly.
        if (starting != null && starting.isActive) {
            // The task hasn't started yet: hold the note and replay it once it has.
            held += note
        } else {
            actions.steer(id, note.id, text)
        }
        return true
    }
}
