package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Ties the chat surface to the agent engine and holds everything screen-scoped: the
 * in-progress [ChatUi], the floating window, and the platform seams (clock, app names).
 * State updates are compare-and-set so concurrent updates can't lose a change.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    /** Conversation persistence. */
    val store: ConversationStore,
    /** Display name for a package, for the status line. Defaults to the raw id. */
    val appLabel: (String?) -> String = { it ?: "the screen" },
    /** Whether the MIKA screen is in front. Defaults to always "open" so plain-JVM tests
     *  show the HUD. */
    private val screenOpen: StateFlow<Boolean> = MutableStateFlow(true),
    /** The id of the run that just ended. Defaults to none, for tests. */
    private val endedRunId: StateFlow<String?> = MutableStateFlow(null),
    /** The id of the run in progress in a conversation. Defaults to none, for tests. */
    private val liveRunId: (String) -> String? = { null },
    /** The id of the run that ended in each conversation, or null when those are not tracked
     *  per conversation. Defaults to null, for tests. */
    private val endedRunIds: StateFlow<Map<String, String>>? = null,
    /** The goal a conversation's run works toward, shown under an exchange still running and
     *  not yet finished. Defaults to none, for tests. */
    private val runGoal: (String) -> String? = { null },
    /** The agent's working notes for each conversation, carried onto the run it wrapped up.
     *  Defaults to none, for tests. */
    private val runNotes: StateFlow<Map<String, RunNotes>> = MutableStateFlow(emptyMap()),
    /** Files shared by the run in progress. Defaults empty for tests. */
    private val sharedFiles: StateFlow<List<SharedFile>> = MutableStateFlow(emptyList()),
    /** Plain-language labels for tool calls, one place for every surface that shows them. */
    val toolLabels: ToolLabels = ToolLabels,
    /** Recent actions, streamed live. */
    private val activities: StateFlow<List<RunEvent.Activity>> = MutableStateFlow(emptyList()),
    /** Live steering notes. Defaults to none, for tests. */
    private val steers: StateFlow<List<SteerNote>> = MutableStateFlow(emptyList()),
    /** Wall-clock source so tests control elapsed time; defaults to real time. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Removes a stored conversation. */
    private val removeConversation: suspend (String) -> Unit = { store.delete(it) },
) {
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /** Conversations hidden on delete; rename and pin leave them alone. */
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())

    /** Ids whose removal is in progress, so a row is not removed twice at once. */
    private val deleting = mutableSetOf<String>()

    /** Hides the card a few seconds after a successful run. */
    private var lingerJob: Job? = null

    /** A start still waiting to run; cancelled on start-over. */
    private var pendingStart: Job? = null

    private var pipClosed = false

    /** Whether the screen was in front when the live run began. */
    private var screenSeen = false

    private val held = mutableListOf<SteerNote>()

    /** Hides the conversation at once, then removes it in the background. */
    fun deleteConversation(id: String) {
        // The add doubles as the guard: a second delete of an id already being removed returns
        // here, so removal is never launched twice for one row.
        if (!deleting.add(id)) return
        // The id is hidden before removal starts, and it stays hidden even if removal fails.
        // Rename and pin check this set and skip hidden ids.
        _deleted.update { it + id }
        if (id == _ui.value.conversationId) startOver(id) else unpark(id)
        scope.launch {
            try {
                removeConversation(id)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope's cancellation still propagates; other
                // failures are swallowed.
                throw e
            } catch (_: Exception) {
                // Removal failures are ignored; the row stays hidden.
            } finally {
                // The in-progress mark is cleared even when removal fails.
                deleting.remove(id)
            }
        }
    }

    fun renameConversation(id: String, title: String) {
        if (id in _deleted.value) return
        // Store failures are swallowed and the rename is dropped.
        runCatching { store.rename(id, title) }
    }

    fun setPinned(id: String, pinned: Boolean) {
        if (id in _deleted.value) return
        runCatching { store.setPinned(id, pinned, clock()) }
    }

    /** Clears the visible conversation without removing saved history. */
    private fun startOver(id: String) {
        // The linger and pending start are cancelled before the reset, so a delayed hide or start
        // cannot land on the cleared conversation.
        lingerJob?.cancel(); pendingStart?.cancel(); pendingStart = null; held.clear(); unpark(id)
        liveIndex = NONE; screenSeen = false; pipClosed = false
        // In parallel mode a fresh conversation is opened at once.
        val conversationId = if (parallel()) store.newConversation() else null
        // Everything resets except attachEnabled, which carries over.
        _ui.update { ChatUi(
            conversationId = conversationId, takeoverStage = Takeover.Stage.None,
            attachEnabled = it.attachEnabled) }
        markCurrent(CurrentChat.Fresh)
    }

    /** Whether a run holds the composer. */
    fun busy(): Boolean = _ui.value.composer != ComposerMode.Idle

    /** A live status string from the freshest action that names a place. */
    fun livePlace(ex: Exchange): String? =
        ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, appLabel) }

    /** What the run in [conversationId] works toward. */
    fun runningGoal(conversationId: String): String? = runGoal(conversationId)

    /** Whether the live conversation may change now: always in parallel mode, otherwise only
     *  while no run is busy. */
    fun canSwitch(): Boolean = parallel() || !busy()

    // -- Reduction ------------------------------------------------------------

    /** Index of the live exchange in the exchanges list, or [NONE] between runs. */
    private var liveIndex = NONE

    /** Fold one engine state into the live exchange, opening one when a run becomes active
     *  and closing it when the run ends. */
    private fun onState(s: TaskState) {
        if (liveIndex < 0) {
            if (!active(s)) return // an inactive state outside a run opens nothing
            // Captured once when the run opens; later screen changes do not alter it.
            screenSeen = screenOpen.value
            pipClosed = false
            lingerJob?.cancel(); lingerJob = null
            _ui.update {
                // Set inside the update lambda so that, if the compare-and-set retries, the index
                // is taken from the list this attempt actually appends to. The new exchange's
                // index equals the old size; for example, 3 exchanges put it at 3.
                liveIndex = it.exchanges.size
                val exchange = Exchange(
                    // Paint the goal before the first action lands so the working card is identifiable.
                    goal = it.conversationId?.let(runGoal).orEmpty(),
                    activities = emptyList(),
                    status = ExchangeStatus.Working,
                    streaming = true,
                    // Shared files attach only to a task of our own.
                    sharedFiles = if (ownTask()) sharedFiles.value else emptyList(),
                    startedAt = clock())
                it.copy(exchanges = it.exchanges + exchange)
            }
        }
        // This also runs for the state that just opened the exchange, so the first active state is
        // folded in and not just used as a trigger.
        _ui.update {
            val before = it.exchanges[liveIndex]
            val offered = withGoal(before, it.conversationId)
            val exchange0 = reduce(offered, s, appLabel, toolLabels::label)
            // True only on the active-to-inactive transition, so a repeated terminal state does
            // not restamp the run id or elapsed time.
            val ended = !active(exchange0.status) && active(before.status)
            // On the run's end, record its run id and runtime, queue unconsumed steers as next,
            // and attach the run's notes.
            val finished = if (ended) {
                val endedId = endedRunFor(it.conversationId)
                val elapsed = elapsedOf(before)
                // Steers the run never consumed are queued as next rather than lost.
                val carried = exchange0.steers.map { note ->
                    if (note.state.unconsumed) note.copy(state = SteerState.Next) else note
                }
                withSummarizing(
                    withNotes(exchange0.copy(runId = endedId, elapsed = elapsed, steers = carried), runNotes.value))
            } else {
                // A live run still without an id takes the conversation's live run id.
                val late = exchange0.runId ?: it.conversationId
                    ?.takeIf { active(exchange0.status) && exchange0.runId == null }
                    ?.let(liveRunId)
                late?.let { exchange0.copy(runId = it) } ?: exchange0
            }
            val exchanges = it.exchanges.toMutableList().also { list -> list[liveIndex] = finished }
            it.copy(exchanges = exchanges, pip = gated(pipFor(it.pip, before.status, finished)),
                composer = when {
                    // A run waiting for an answer gets the answer composer ahead of the busy
                    // check.
                    finished.status is ExchangeStatus.NeedsInput -> ComposerMode.Answer
                    active(finished.status) -> ComposerMode.Busy
                    else -> ComposerMode.Idle
                })
        }
        // Idle is inactive but does not close an open exchange; only a terminal state resets the
        // index and syncs the saved conversation.
        if (!active(s) && s != TaskState.Idle) {
            liveIndex = NONE
            _ui.value.conversationId?.let(::syncSaved)
            // After a success the card lingers three seconds so the end state reads, then hides.
            if (s is TaskState.Succeeded) {
                // Only a success lingers. After LINGER_MS (3 000 ms) the card hides and collapses.
                lingerJob = scope.launch {
                    delay(LINGER_MS)
                    _ui.update { it.copy(pip = it.pip.copy(visible = false, expanded = false)) }
                }
            }
        }
    }

    /** Offer the running goal if the exchange in progress is still missing it. */
    private fun fillGoal() = _ui.update { state ->
        val before = state.exchanges.getOrNull(liveIndex) ?: return@update state
        // The identity check leaves the state untouched when no goal was added, so no new value is
        // emitted.
        val after = withGoal(before, state.conversationId)
        if (after === before) state else state.copy(
            exchanges = state.exchanges.toMutableList().also { it[liveIndex] = after })
    }

    /** The run's goal on the exchange it is filling, when that is still missing. An exchange
     *  that carries its own goal keeps it; only an unlabeled active run is offered the current one. */
    private fun withGoal(exchange: Exchange, conversationId: String?): Exchange =
        if (exchange.goal.isNotEmpty() || !active(exchange.status)) exchange
        else conversationId?.let(runGoal)?.takeIf { it.isNotEmpty() }
            ?.let { exchange.copy(goal = it) } ?: exchange

    /** Wall-clock runtime of an exchange since it started, or null if it has no start time. */
    private fun elapsedOf(exchange: Exchange): Long? {
        val started = exchange.startedAt
        // A start of zero or less means no start was recorded. If the exchange started at 10_000
        // and the clock reads 12_500, elapsed is 2_500; a clock reading of 9_000 gives 0, never a
        // negative value.
        return if (started <= 0) null else (clock() - started).coerceAtLeast(0L)
    }

    /** The run that just ended in [conversationId]: its per-conversation id when those are
     *  tracked, else the single ended run id. */
    private fun endedRunFor(conversationId: String?): String? {
        val endedRunIds = this.endedRunIds ?: return endedRunId.value
        // With per-conversation tracking on, a null conversation still falls back to the single
        // id, while a conversation missing from the map gives null.
        return if (conversationId == null) endedRunId.value else endedRunIds.value[conversationId]
    }

    /** The mirrored card's next state. A done run shows the done card and a failed or
     *  cancelled one hides it; otherwise it shows, expanding on entering a takeover and
     *  collapsing on leaving one, and else staying open or shut as the user last set it. */
    private fun pipFor(prev: PipUi, before: ExchangeStatus, ex: Exchange): PipUi = when {
        ex.status is ExchangeStatus.Done -> PipUi(true, PipMode.Done, false)
        ex.status is ExchangeStatus.Failed || ex.status is ExchangeStatus.Cancelled -> PipUi()
        else -> {
            val needsUser = needsUser(ex.status)
            val takeover = ex.status is ExchangeStatus.NeedsTakeover
            val wasTakeover = before is ExchangeStatus.NeedsTakeover
            val expanded = when {
                // The card expands only on entering a takeover and collapses only on leaving it.
                // While the takeover continues, the user's own expand or collapse choice is kept.
                takeover && !wasTakeover -> true
                !takeover && wasTakeover -> false
                else -> prev.expanded
            }
            PipUi(true, if (needsUser) PipMode.NeedsYou else PipMode.Running, expanded)
        }
    }

    companion object {
        /**
         * The live index is tested with < 0, so any negative value means no live exchange.
         */
        private const val NONE = -1

        /** How long a finished run holds the card before it hides. */
        private const val LINGER_MS = 3_000L
    }
}
