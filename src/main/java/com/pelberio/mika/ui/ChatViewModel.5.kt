package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.takeover.Takeover
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext

class ChatViewModel(
    private val store: ConversationStore,
    private val actions: TaskActions,
    /** Ids of the conversations that have a live run. */
    private val activeConversations: StateFlow<List<String>>,
    private val scope: CoroutineScope,
    private val io: CoroutineContext,
    private val deleted: StateFlow<Set<String>>,
    /** What deleting a conversation would cost. */
    private val deletionImpact: (String) -> DeleteImpact,
    /** The clock the branch record is stamped from. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Copies a branched conversation's inbox; null when there is none. */
    private val branchWorkspace: BranchWorkspace? = null,
) {
    private var lingerJob: Job? = null

    private var pipClosed = false

    private val _ui = MutableStateFlow(ChatUi(takeoverStage = Takeover.Stage.None, attachEnabled = false))
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    // Ids being deleted, which block branching until removed from this set.
    private val deleting = mutableSetOf<String>()

    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)

    /** Negative while no run is live on screen. */
    private var liveIndex = -1

    // ── Actions ────────────────────────────────────────────────────────────────

    fun takeOver() = act({ actions.takeOver() }) { actions.takeOverIn(it) }

    fun handBack() = act({ actions.handBack() }) { actions.handBackIn(it) }

    fun finishedMyself() = act({ actions.finishedMyself() }) { actions.finishedMyselfIn(it) }

    fun skip() = act({ actions.skip() }) { actions.skipIn(it) }

    fun answer(text: String) = act({ actions.answer(text) }) { actions.answerIn(it, text) }

    fun approve(key: Int) = act({ actions.approve(key) }) { actions.approveIn(it, key) }

    fun decline(key: Int) = act({ actions.decline(key) }) { actions.declineIn(it, key) }

    /**
     * Runs [serial] when not in parallel mode; otherwise runs [scoped] for the conversation on screen, but only
     * while that conversation has a live run.
     */
    private inline fun act(serial: () -> Unit, scoped: (String) -> Unit) {
        if (!parallel()) {
            serial()
            return
        }
        val conversationId = _ui.value.conversationId ?: return
        // In parallel mode an action for a conversation without a live run is dropped without
        // notice.
        if (conversationId in activeConversations.value) scoped(conversationId)
    }

    /** Expands the launcher when it is visible. */
    fun expandPip() {
        // Expanding a hidden launcher changes nothing.
        _ui.update { if (it.pip.visible) it.copy(pip = it.pip.copy(expanded = true)) else it }
    }

    /** Attending the launcher collapses it. */
    fun attendPip() = collapsePip()

    /** Folds the launcher back to its small form. */
    fun collapsePip() {
        // Collapses whether or not the launcher is visible.
        _ui.update { it.copy(pip = it.pip.copy(expanded = false)) }
    }

    /** Hides the launcher while a run is live. */
    fun closePip() {
        // With no live run on screen, closing is ignored, so the closed flag is never set.
        if (liveIndex < 0) return
        // Read by gated; it stays set until reopenPip clears it.
        pipClosed = true
        _ui.update { it.copy(pip = gated(it.pip)) }
    }

    /** Lets the launcher show again. */
    fun reopenPip() {
        pipClosed = false
        _ui.update { it.copy(pip = gated(it.pip)) }
    }

    /** Shows the saved conversation [id], following its run if one is live. */
    fun openConversation(id: String) {
        refreshParallel()
        if (parallel()) {
            switchTo(id)
            return
        }
        // In serial mode, opening is ignored while busy, and the screen stays as it is.
        if (busy()) return
        val saved = saved(id)
        liveIndex = -1
        // Replace the screen outright, keeping only the takeover stage and the attachment setting.
        _ui.update {
            ChatUi(
                conversationId = id,
                exchanges = saved,
                takeoverStage = it.takeoverStage,
                attachEnabled = it.attachEnabled,
            )
        }
        markCurrent(CurrentChat.Open(id))
        // Only a conversation in the active list is followed; others show just their saved turns.
        if (id in activeConversations.value) follow(id)
    }

    /** Records which chat is current; a failure to record it is ignored. */
    private fun markCurrent(current: CurrentChat) {
        runCatching { store.setCurrent(current) }
    }

    /**
     * Starts a fresh conversation. In parallel mode the live one is parked and a new id is allocated at once.
     */
    fun newConversation() {
        refreshParallel()
        if (parallel()) {
            // Cancels the pending linger before parking the live run, then marks no run as on
            // screen.
            lingerJob?.cancel(); parkLive(); liveIndex = -1
            // Parallel mode gets an id at once and resets the takeover stage; serial mode below
            // keeps the stage and leaves the id null.
            _ui.update { ChatUi(conversationId = store.newConversation(), takeoverStage = Takeover.Stage.None, attachEnabled = it.attachEnabled) }
            markCurrent(CurrentChat.Fresh)
            return
        }
        if (busy()) return
        liveIndex = -1
        _ui.update { ChatUi(takeoverStage = it.takeoverStage, attachEnabled = it.attachEnabled) }
        markCurrent(CurrentChat.Fresh)
    }

    /** Whether the conversation on screen has a live run. */
    fun currentRunning(): Boolean = _ui.value.conversationId in activeConversations.value

    /** Whether branching or retrying is not allowed right now. */
    private fun branchBlocked(): Boolean {
        // With no conversation on screen there is nothing to branch.
        val id = _ui.value.conversationId ?: return true
        // Blocked while the conversation runs, is deleted or being deleted, or while busy.
        return id in activeConversations.value || id in deleted.value || id in deleting || busy()
    }

    /** The turn [key] can be branched from, or null. */
    fun branchTurn(key: String): Int? = branchableTurn(_ui.value.exchanges, key, branchBlocked())

    /** The turn [key] can be retried from, or null. */
    fun retryTurn(key: String): Int? = retryableTurn(_ui.value.exchanges, key, branchBlocked())

    /** Clears the last inbox copy result. */
    fun clearBranchCopy() {
        _branchCopy.value = null
    }

    /** Branches a new conversation through [throughTurn] and returns its id, or null. */
    suspend fun branchFrom(throughTurn: Int): String? =
        branchInto(throughTurn, copyThrough = true) { exchanges, at, blocked -> !blocked && at in exchanges.indices }

    /** Branches a new conversation before [turn] and returns what is needed to retry that turn, or null. */
    suspend fun branchBefore(turn: Int): BranchRetry? {
        // Capture the message BEFORE branchInto: a successful fork has already swapped the active thread, so reading
        // the source turn afterwards would describe the new attempt instead.
        val prompt = _ui.value.exchanges.getOrNull(turn)?.goal
        // With copyThrough false the branch stops before turn, so that turn can be sent again.
        val id = branchInto(turn, copyThrough = false) { exchanges, at, blocked -> !blocked && at in exchanges.indices }
            ?: return null
        // Both the retry text and the reattach flag come from the source turn's goal.
        return BranchRetry(id, retryText(prompt.orEmpty()), needsReattach(prompt.orEmpty()))
    }

    private suspend fun branchInto(
        turn: Int,
        copyThrough: Boolean,
        allowed: (List<Exchange>, Int, Boolean) -> Boolean,
    ): String? {
        refreshParallel()
        // Cleared first so a blocked or failed branch never shows the previous branch's copy
        // result.
        _branchCopy.value = null
        val ui = _ui.value
        val activeId = ui.conversationId ?: return null
        val exchanges = ui.exchanges
        // Both callers reject when branching is blocked or the turn lies outside the current
        // exchanges.
        if (!allowed(exchanges, turn, branchBlocked())) return null
        val targetId = store.newConversation()
        // Named from the parent's saved title, else from its turns, else the default name.
        val parentTitle = withContext(io) { store.title(activeId) }?.takeIf { it.isNotBlank() }
            ?: ChatCopy.title(exchanges).takeIf { it.isNotBlank() }
            ?: tr(R.string.chat_new)
        // Stamped from the injected clock so the record's time can be controlled.
        val origin = BranchOrigin(activeId, turn, copyThrough, clock())
        val cut = withContext(io) {
            if (copyThrough) store.branch(activeId, targetId, turn, parentTitle, origin)
            else store.branchBefore(activeId, targetId, turn, parentTitle, origin)
        }
        // When the store refuses the cut, nothing is opened and the id allocated above is not
        // shown.
        if (!cut) return null
        // A failed inbox copy only leaves the result null and the branch still opens, but
        // cancellation is rethrown so the caller's cancel is not swallowed as a copy failure.
        _branchCopy.value = try {
            branchWorkspace?.copyInbox(activeId, targetId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // Goes through the normal open path, so parallel mode switches to the branch while serial
        // mode replaces the screen unless busy.
        openConversation(targetId)
        return targetId
    }

    /** What deleting [id] would cost. */
    fun deleteImpact(id: String): DeleteImpact = deletionImpact(id)
}
