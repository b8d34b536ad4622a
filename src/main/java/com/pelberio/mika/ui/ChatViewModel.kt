package com.pelberio.mika.ui

import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.text
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.verify.AnswerSource
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import com.pelberio.mika.task.unconsumed
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Ties the chat surface to the agent engine and holds everything screen-scoped: the
 * in-progress [ChatUi], the floating window, and the platform seams (clock, app names).
 * Every change goes through _ui.update, and liveIndex, held and the job fields are kept in step
 * with it.
 */
class ChatViewModel(
  private val scope: CoroutineScope,
  taskState: StateFlow<TaskState>,
  private val takeoverStage: StateFlow<Takeover.Stage>,
  private val actions: TaskActions,
  val store: ConversationStore,
  private val serviceBusy: StateFlow<Boolean>,
  /** Display name for a package, for the status line. */
  private val appLabel: (String) -> String?,
  /** Whether the MIKA screen is in front. */
  private val screenOpen: StateFlow<Boolean>,
  /** The id of the run that just ended. */
  private val endedRunId: StateFlow<String?>,
  /** The id of the run in progress in a conversation. */
  private val liveRunId: (String) -> String?,
  /** The id of the run that ended in each conversation, or null when those are not tracked
   *  per conversation. */
  private val endedRunIds: StateFlow<Map<String, String>>?,
  private val parallelFlag: () -> Boolean,
  private val shownTask: StateFlow<Pair<String, TaskState>?>,
  /** Ids of the conversations that have a live run. */
  private val activeConversations: StateFlow<List<String>>,
  /** The goal a conversation's run works toward. */
  private val runGoal: (String) -> String,
  private val runState: (String) -> StateFlow<TaskState>?,
  /** The agent's working notes for each conversation. */
  private val runNotes: StateFlow<Map<String, RunNotes>>,
  internal val learning: LearningActions?,
  private val memoryItems: StateFlow<List<MemoryItem>>,
  private val sandboxReady: StateFlow<Boolean>,
  /** Files shared by the run in progress. */
  private val sharedFiles: StateFlow<List<SharedFile>>,
  private val importAttachments: suspend (String, List<String>) -> ImportResult?,
  private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>?,
  /** Plain-language labels for tool calls, one place for every surface that shows them. */
  val toolLabels: ToolLabels,
  /** Recent actions, streamed live. */
  private val activities: StateFlow<List<RunEvent.Activity>>,
  /** Live steering notes. */
  private val steers: StateFlow<List<SteerNote>>,
  private val summarizing: StateFlow<Set<String>>,
  /** Wall-clock source, so tests control elapsed time. */
  private val clock: () -> Long,
  /** What deleting a conversation would cost. */
  private val deletionImpact: (String) -> DeleteImpact,
  /** Removes a stored conversation. */
  private val removeConversation: suspend (String) -> Unit,
  val keptPage: StateFlow<KeptPage?>,
  private val closeKept: () -> Unit,
  /** Copies a branched conversation's inbox; null when there is none. */
  private val branchWorkspace: BranchWorkspace?,
  private val branchTitle: (String) -> String,
  private val io: CoroutineContext,
) {
  /** 停放中的一轮：切走会话时仍在运行的那条 exchange 及其界面标记。 */
  private class Parked(
    val exchange: Exchange,
    val screenSeen: Boolean,
    val pipClosed: Boolean = false,
  )

  private val _ui = MutableStateFlow(ChatUi())
  val ui: StateFlow<ChatUi> = _ui.asStateFlow()

  /** Conversations hidden on delete; rename and pin leave them alone. */
  private val _deleted = MutableStateFlow<Set<String>>(emptySet())
  val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

  /** Ids whose removal is in progress, so a row is not removed twice at once. */
  private val deleting = mutableSetOf<String>()

  private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
  val branchCopy: StateFlow<BranchCopyResult?> = _branchCopy.asStateFlow()

  // Conversations running besides the open one and the parked ones. For example, active [a, b, c]
  // with b selected and c parked gives [a]. The distinctUntilChanged stops other ChatUi updates
  // from recomputing it, and Eagerly starts it at construction.
  val otherRunning: StateFlow<List<String>> =
    combine(activeConversations, _ui.map { it.selectedId to it.parked }.distinctUntilChanged()) { active, (selected, parkedIds) ->
      active.filterNot { it == selected || it in parkedIds }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  // Insertion order is kept, so parked sessions iterate in the order they were parked.
  private val parked: MutableMap<String, Parked> = LinkedHashMap()
  private val parkedJobs: MutableMap<String, Job> = LinkedHashMap()
  // Read once at construction, then again whenever the chat is idle.
  private var parallelOn = parallelFlag()

  /** Index of the live exchange in the exchanges list, or [NONE] between runs. */
  private var liveIndex = NONE

  // Steer notes sent while a start waits for the service to become idle.
  private val held = mutableListOf<SteerNote>()

  /** Hides the card a few seconds after a successful run. */
  private var lingerJob: Job? = null

  /** A start still waiting to run; cancelled on start-over. */
  private var pendingStart: Job? = null

  private var pipClosed = false

  /** Whether the screen was in front when the live run began. */
  private var screenSeen = false

  init {
    scope.launch {
      runTaskStateLoop(taskState, this@ChatViewModel::roleFor)
    }
    scope.launch {
      shownTask.collect { shown ->
        if (shown == null) return@collect
        val (cid, state) = shown
        // Narrate into the conversation the task belongs to, not the open one.
        noteAssistant(cid, state)
      }
    }
    // Store changes are folded into the UI state.
    scope.launch {
      store.changes.collect { change ->
        val transcripts = _ui.value.transcripts
        val u = reduceChats(_ui.value, applyChange(transcripts, change))
        // hideDeleted runs after each store change only while deleted is non-empty.
        _ui.value = if (deleted.value.isEmpty()) u else hideDeleted(u)
      }
    }
    scope.launch {
      takeoverStage.collect { s ->
        // A takeover the agent waits on shows the banner and marks the chat as waiting for the
        // user; every other stage clears both.
        _ui.update {
          it.copy(takeoverStage = s, takeoverBanner = s == Takeover.Stage.Waiting, waitingUser = s == Takeover.Stage.Waiting)
        }
      }
    }
    // Leaving the chat screen turns parallel routing off.
    scope.launch {
      // Only a false value acts. Opening the screen leaves parallel routing as it is.
      screenOpen.collect { open -> if (!open) setParallel(false) else onScreenOpened() }
    }
    scope.launch {
      sandboxReady.collect { on -> _ui.update { it.copy(sandboxActive = on, attachEnabled = on) } }
    }
    scope.launch {
      sharedFiles.collect { files ->
        _ui.update { it.copy(sharedFiles = files) }
        onSharedFiles(files)
      }
    }
    // Mirror the open conversation's run notes.
    scope.launch {
      runNotes.collect { all ->
        _ui.update { u -> u.copy(runNotes = u.selectedId?.let { all[it] }) }
      }
    }
    // Show tool activity on the live exchange, and the open conversation's in its transient
    // scrollback; events for other chats are dropped there.
    scope.launch {
      activities.collect { batch ->
        onActivities(batch)
        val cid = _ui.value.selectedId ?: return@collect
        _ui.update { u -> u.copy(transient = batch.filter { it.conversationId == cid }.map { it.id }
            .fold(u.transient.streaming(cid)) { acc, id -> acc.withActivity(id, toolLabels(id)) }) }
      }
    }
    // Mirror steer notes, leaving out intent notes, and fold them into the live exchange.
    scope.launch {
      steers.collect { all ->
        _ui.update { u -> u.copy(taskNotes = all.filter { it.origin != SteerNote.Origin.Intent }) }
        onSteers(all)
      }
    }
    scope.launch {
      activeConversations.collect { active ->
        val ended = _ui.value.activeConversations - active.toSet()
        // A chat that stops streaming gives up its transient scrollback.
        val freed = (_ui.value.transient.conversationIds.toSet() - active).isNotEmpty()
        _ui.update { u ->
          val next = u.copy(activeConversations = active)
          if (freed) next.copy(transient = next.transient.forgetStreams(active)) else next
        }
        // Held steer notes go to the open conversation once its run ends.
        val selected = _ui.value.selectedId
        // Only fires when the open conversation is among those that just ended. Notes held for
        // other conversations stay held.
        if (held.isNotEmpty() && selected != null && selected in ended) {
          // Take a copy and clear before updating, so the same notes are never carried twice.
          val pause = held.toList()
          held.clear()
          _ui.update { u -> u.copy(draftNotes = u.draftNotes + carryNotes(pause, selected, freedAt = clock())) }
        }
        // An ended conversation with a queued follow-up starts it.
        ended.forEach { cid ->
          when (val flight = flightsOf(_ui.value)[cid]) {
            is MessageFlight.Queued -> if (cid !in active) drainQueue(cid, flight)
            else -> {}
          }
        }
      }
    }
    scope.launch {
      summarizing.collect { cs ->
        _ui.update { u -> u.copy(summarizing = cs, exchanges = u.exchanges.map { withSummarizing(it, cs) }) }
      }
    }
  }

  // -- Task state routing -----------------------------------------------------

  /** Folds each engine state into the chat while [accept] says it belongs to the open one. */
  private suspend fun runTaskStateLoop(states: StateFlow<TaskState>, accept: (TaskState) -> Boolean) {
    states.collect { if (accept(it)) onState(it) }
  }

  /** In serial mode the single task state is the open conversation's; in parallel mode each
   *  conversation's state arrives through [shownTask] instead. */
  @Suppress("UNUSED_PARAMETER")
  private fun roleFor(s: TaskState): Boolean = !parallel()

  /** A state of the task in [cid]: folded in only when that conversation is the one shown. */
  private fun noteAssistant(cid: String, state: TaskState) {
    if (parallel() && cid == _ui.value.conversationId) onState(state)
  }

  /** The saved turns after a store change of [changed]; only the open conversation is kept. */
  private fun applyChange(transcripts: Map<String, List<Exchange>>, changed: String): Map<String, List<Exchange>> =
    if (changed == _ui.value.conversationId) mapOf(changed to saved(changed)) else transcripts

  /**
   * Shows the saved turns of the open conversation while no round of it is live. A live round the
   * service saved a turn for with no run of it going (a start it refused) ends with that turn.
   */
  private fun reduceChats(u: ChatUi, transcripts: Map<String, List<Exchange>>): ChatUi {
    val id = u.conversationId
    val turns = id?.let { transcripts[it] }
    val refused = turns?.getOrNull(liveIndex)?.takeIf { id !in activeConversations.value && !serviceBusy.value }
    if (refused != null) {
      liveIndex = NONE
      return u.copy(transcripts = transcripts, exchanges = turns, composer = ComposerMode.Idle, pip = gated(pipFor(u.pip, ExchangeStatus.Working, refused)))
    }
    return if (turns == null || liveIndex >= 0) u.copy(transcripts = transcripts)
    else u.copy(transcripts = transcripts, exchanges = turns)
  }

  /** Drops the saved turns of deleted conversations. */
  private fun hideDeleted(u: ChatUi): ChatUi = u.copy(transcripts = u.transcripts - deleted.value)

  private fun setParallel(on: Boolean) {
    // A round already running keeps the mode it started in.
    if (liveIndex < 0) parallelOn = on
  }

  /** Steers the ended run of [conversationId] never took, carried to its next request. */
  private fun carryNotes(notes: List<SteerNote>, conversationId: String, freedAt: Long): List<DraftNote> =
    notes.map { DraftNote(it.copy(state = SteerState.Next), conversationId, freedAt) }

  /** Hands the service the queued follow-up, which it starts, or steers into the run that holds [cid] by then. */
  private fun drainQueue(cid: String, flight: MessageFlight.Queued) {
    _ui.update { u -> u.copy(draftNotes = u.draftNotes - flight.notes.toSet()) }
    flight.notes.forEach { actions.steer(cid, it.note.id, it.note.text) }
  }

  /** The saved turns of [id] as exchanges. */
  private fun saved(id: String): List<Exchange> = store.records(id).map { (turn, files) -> fromTurn(turn).copy(sharedFiles = files) }

  /** Follows the live run of [id]: its current state opens the live exchange. */
  private fun follow(id: String) {
    val state = runState(id)?.value ?: return
    if (active(state)) onState(state)
  }

  /** The run has ended: the saved conversation is the current one again. */
  private fun syncSaved(id: String) {
    markCurrent(CurrentChat.Open(id))
  }

  /** A parked round whose run ended off-screen; the service saved its turn. */
  @Suppress("UNUSED_PARAMETER")
  private fun commitParked(sid: String, result: TaskState) {
    unpark(sid)
  }

  /** Re-reads what may have changed while the chat was not shown. */
  fun refresh() {
    refreshParallel()
    val id = _ui.value.conversationId ?: return
    if (liveIndex < 0 && id !in activeConversations.value) {
      _ui.update { it.copy(exchanges = saved(id)) }
    }
  }

  // -- Parking (parallel conversations) ----------------------------------------

  fun closeKeptPage() {
    closeKept()
  }

  /**
   * 切会话/新建时，若当前一轮还在运行，就把它停放起来，并在后台监听该会话的运行状态。
   */
  private fun parkLive() {
    val snap = _ui.value
    // With no conversation or no live round there is nothing to park.
    val sid = snap.conversationId ?: return
    // Out of range or -1 gives null, so nothing is parked.
    val ex = snap.exchanges.getOrNull(liveIndex) ?: return
    // 仅当它还在运行表里时才停放。
    if (active(ex.status) && activeConversations.value.contains(sid)) {
      parked[sid] = Parked(ex, screenSeen, pipClosed)
      _ui.update { it.copy(parked = parked.keys.toSet()) }
      // Cancels any earlier listener first, so a session never has two jobs racing to commit
      // the same parked round.
      parkedJobs.remove(sid)?.cancel()
      // With no run-state flow the round stays parked but has no listener; only unpark
      // removes it.
      val rs = runState(sid) ?: return
      // Waits for the run to end, then commits the parked round, so a run that finishes
      // off-screen is still recorded.
      parkedJobs[sid] = scope.launch {
        val result = rs.first { !active(it) && it != TaskState.Idle }
        commitParked(sid, result)
      }
    }
  }

  /** 取回并摘掉某会话的停表条目。 */
  private fun unpark(sid: String): Parked? {
    // Cancels the listener before taking the entry, so commitParked cannot fire for a round
    // that has already been taken back.
    parkedJobs.remove(sid)?.cancel()
    return parked.remove(sid)?.also { _ui.update { it.copy(parked = parked.keys.toSet()) } }
  }

  /** Parallel mode: shows [id], parking the live round and taking back the one parked there. */
  private fun switchTo(id: String) {
    lingerJob?.cancel(); parkLive(); liveIndex = NONE
    val back = unpark(id)
    val saved = saved(id)
    _ui.update {
      ChatUi(conversationId = id, exchanges = saved + listOfNotNull(back?.exchange),
        takeoverStage = it.takeoverStage, attachEnabled = it.attachEnabled)
    }
    if (back != null) {
      liveIndex = saved.size; screenSeen = back.screenSeen; pipClosed = back.pipClosed
    }
    markCurrent(CurrentChat.Open(id))
    if (back == null && id in activeConversations.value) follow(id)
  }

  /** 只有在没有进行中的一轮且运行表为空时才重新读取并行开关，其余时间沿用上次的值。 */
  private fun parallel(): Boolean {
    // The flag is re-read only when fully idle, so a round already running keeps the mode it
    // started in even if the setting changes meanwhile.
    if (liveIndex < 0 && activeConversations.value.isEmpty()) {
      parallelOn = parallelFlag()
    }
    return parallelOn
  }

  private fun refreshParallel() {
    // Unlike parallel(), this re-reads whenever there is no live round, even while other
    // conversations are still running.
    if (liveIndex < 0) {
      parallelOn = parallelFlag()
    }
  }

  /** 已取消且尚无摘要的一轮，按运行 id 是否在摘要集合里标记「摘要中」。 */
  private fun withSummarizing(exchange: Exchange, set: Set<String> = summarizing.value): Exchange {
    val cancelled = exchange.status as? ExchangeStatus.Cancelled ?: return exchange
    val runId = exchange.runId
    val isSummarizing = cancelled.summary == null && runId != null && set.contains(runId)
    // Returns the same instance when the flag already matches, so unchanged rounds are not
    // copied.
    return if (cancelled.summarizing == isSummarizing) {
      exchange
    } else {
      exchange.copy(status = cancelled.copy(summarizing = isSummarizing))
    }
  }

  private fun onActivities(activities: List<RunEvent.Activity>) {
    if (liveIndex < 0) return
    _ui.update { ui ->
      val exchanges = ui.exchanges.toMutableList()
      // liveIndex can point past the current list, so the update is skipped rather than
      // throwing.
      if (liveIndex in exchanges.indices) {
        val withActivities = exchanges[liveIndex].copy(activities = activities)
        exchanges[liveIndex] = withActivities.copy(
          rows = rows(withActivities, toolLabels::label, label),
          actions = actionsOf(activities, label, toolLabels::label),
        )
      }
      ui.copy(exchanges = exchanges)
    }
  }

  /**
   * 用最新的追问状态更新已有条目；还没挂到任何一轮上的追问追加到当前仍在运行的一轮。
   */
  private fun onSteers(notes: List<SteerNote>) {
    val byId = notes.associateBy { it.id }
    _ui.update { ui ->
      val known = ui.exchanges.flatMap { ex -> ex.steers.map { it.id } }.toSet()
      // Freshness is checked against every round, so a note already attached anywhere is
      // never appended a second time.
      val fresh = notes.filter { it.id !in known }
      ui.copy(exchanges = ui.exchanges.mapIndexed { i, ex ->
        var next = if (ex.steers.any { byId.containsKey(it.id) }) {
          ex.copy(steers = ex.steers.map { old ->
            byId[old.id]?.let { upd ->
              old.copy(
                state = upd.state,
                interrupted = upd.interrupted ?: old.interrupted,
                finished = upd.finished ?: old.finished,
              )
            } ?: old
          })
        } else {
          ex
        }
        // New notes go only to the live round while it is still active; otherwise they
        // wait for a later update.
        if (i == liveIndex && fresh.isNotEmpty() && active(ex.status)) {
          next = next.copy(steers = next.steers + fresh)
        }
        next
      })
    }
  }

  /** 并行模式下，只有界面上显示的任务属于当前会话时才算本会话的任务。 */
  private fun ownTask(): Boolean =
    !parallel() || shownTask.value?.first == _ui.value.conversationId

  private fun withNotes(exchange: Exchange, notes: Map<String, RunNotes>): Exchange {
    // A round with no runId, or with no notes for its run, is returned unchanged.
    val runNotes = exchange.runId?.let { id -> notes.values.firstOrNull { it.runId == id } } ?: return exchange
    return exchange.copy(
      memoryNotes = runNotes.memoryNotes,
      usedMemory = runNotes.usedMemory,
      skillNotes = runNotes.skillNotes,
    )
  }

  fun noteText(note: MemoryNote): String =
    note.text(memoryItems.value.firstOrNull { it.id == note.memoryId })

  // -- Learning notes -----------------------------------------------------------

  fun undoNote(runId: String, note: MemoryNote) {
    val token = note.undoToken ?: return
    scope.launch {
      // Without learning actions the undo counts as failed, so the note is only unmarked.
      val undone = learning?.undo(token) ?: false
      // When the undo succeeds the note is removed; otherwise it is only unmarked.
      editNotes(runId) { ex ->
        val newNotes = if (undone) ex.memoryNotes - note
        else ex.memoryNotes.map { n -> if (n == note) n.copy(pendingId = null) else n }
        ex.copy(memoryNotes = newNotes)
      }
    }
  }

  fun approveNote(runId: String, note: MemoryNote) {
    val id = note.pendingId ?: return
    scope.launch {
      learning?.approve(id)
      // The note is removed locally whatever approve does, including when learning is null.
      editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
    }
  }

  fun rejectNote(runId: String, note: MemoryNote) {
    scope.launch {
      // Rejecting only drops the note from the exchange; no learning call is made.
      editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
    }
  }

  // Maps memory ids to their stored texts, skipping ids that are no longer known.
  fun usedMemoryTexts(ids: List<String>): List<String> {
    val byId = memoryItems.value.associateBy { it.id }
    return ids.mapNotNull { byId[it]?.content }
  }

  fun viewSkill(note: SkillNote) {
    note.draftId?.let { learning?.viewSkill(it) }
  }

  fun restoreSkill(runId: String, note: SkillNote) {
    // Only suspended skills can be restored or deleted.
    val id = note.suspended ?: return
    scope.launch {
      learning?.restoreSkill(id)
      editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
    }
  }

  fun deleteSkill(runId: String, note: SkillNote) {
    val id = note.suspended ?: return
    scope.launch {
      learning?.deleteSkill(id)
      editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
    }
  }

  // Applies a change to the exchange with the given runId and persists its notes.
  internal suspend fun editNotes(runId: String, change: (Exchange) -> Exchange) {
    var changed: Exchange? = null
    // MutableStateFlow.update may rerun this lambda on contention, so change must be free of
    // side effects; changed ends up holding the result of the run that was committed.
    _ui.update { st ->
      st.copy(exchanges = st.exchanges.map {
        if (it.runId == runId) change(it).also { c -> changed = c } else it
      })
    }
    // Nothing is saved when no exchange has this runId or no conversation is open yet.
    val after = changed ?: return
    val convId = _ui.value.conversationId ?: return
    learning?.save(RunNotes(convId, runId, after.memoryNotes, after.usedMemory, after.skillNotes))
  }

  // Attaches the files shared during the live exchange to it.
  internal fun onSharedFiles(files: List<SharedFile>) {
    if (liveIndex < 0) return
    _ui.update { st ->
      val list = st.exchanges.toMutableList()
      val index = liveIndex
      // liveIndex may point past the current list, so out-of-range values leave the
      // exchanges unchanged.
      if (index >= 0 && index < list.size) {
        list[index] = list[index].copy(sharedFiles = files)
      }
      st.copy(exchanges = list)
    }
  }

  // ====================== Attachments ======================

  private fun canAttach(ui: ChatUi): Boolean =
    ui.attachEnabled && ui.composer == ComposerMode.Idle && !ui.importing

  fun attach(uris: List<String>) {
    if (uris.isEmpty() || !canAttach(_ui.value)) return
    scope.launch {
      // A failed description attaches nothing; cancellation still propagates.
      val described = try {
        describeAttachments(uris).orEmpty()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        emptyList()
      }
      // The state may change while the descriptions load, so the check is repeated and the
      // results are discarded if attaching is no longer allowed.
      _ui.update { st ->
        if (canAttach(st)) {
          val (added, dropped) = AttachTray.add(st.attachments, described)
          // Earlier attach errors are cleared on every accepted attach, even when
          // described is empty.
          st.copy(attachments = added, attachErrors = emptyList(), droppedAttachments = dropped)
        } else {
          st
        }
      }
    }
  }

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
        if (e != null && active(e.status)) s.copy(pip = gated(s.pip.copy(visible = true))) else s
      }
    }
  }

  /** Applies the screen state to a pip: hidden until the screen has been seen,
   *  shown closed once the user closed it. */
  private fun gated(p: PipUi): PipUi = when {
    // Not seen takes priority over closed, so a run the screen has not shown yet never shows
    // its pip at all.
    !screenSeen -> p.copy(visible = false, closed = false)   // not seen yet
    pipClosed -> p.copy(closed = true)       // closed stays closed
    else -> p.copy(closed = false)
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
          _ui.update { it.copy(blocked = check.blockers.toList()) }   // show the missing prerequisites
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
      _ui.update { it.copy(blocked = check.blockers.toList()) }   // show the missing prerequisites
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
        null
      } ?: ImportResult(emptyList(), items.map { it.name })  // reports every staged attachment as rejected by name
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
      val rec = Exchange(goal = goal, status = ExchangeStatus.Working, streaming = true, startedAt = clock())
      s.copy(
        conversationId = id, exchanges = s.exchanges + rec, blocked = null,
        pip = gated(PipUi(visible = true)), composer = ComposerMode.Busy, attachments = emptyList(),
      )
    }
    if (screenOpen.value) onScreenOpened()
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
      _ui.update { it.copy(blocked = check.blockers.toList()) }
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

  /** Takes back a steer the run has not taken yet; true when it was withdrawn. */
  fun withdrawSteer(id: String): Boolean {
    val cid = _ui.value.conversationId ?: return false
    val gone = held.removeAll { it.id == id } || actions.withdrawSteer(cid, id)
    if (gone) _ui.update { u -> u.copy(exchanges = u.exchanges.map { ex -> ex.copy(steers = ex.steers.filterNot { it.id == id }) }) }
    return gone
  }

  /** Withdraws a steer to edit it; its text, or null when it could not be taken back. */
  fun editSteer(id: String): String? {
    val text = _ui.value.exchanges.flatMap { it.steers }.firstOrNull { it.id == id }?.text ?: return null
    return if (withdrawSteer(id)) text else null
  }

  // ── Actions ────────────────────────────────────────────────────────────────

  fun takeOver() = act({ actions.takeOver() }) { actions.takeOverIn(it) }

  fun handBack() = act({ actions.handBack() }) { actions.handBackIn(it) }

  fun finishedMyself() = act({ actions.finishedMyself() }) { actions.finishedMyselfIn(it) }

  fun skip() = act({ actions.skip() }) { actions.skipIn(it) }

  fun answer(text: String) = act({ actions.answer(text) }) { actions.answerIn(it, text) }

  fun approve(key: Int) = act({ actions.approve(key) }) { actions.approveIn(it, key) }

  fun decline(key: Int) = act({ actions.decline(key) }) { actions.declineIn(it, key) }

  fun resume() = act({ actions.resume() }) { actions.resumeIn(it) }

  /** Stops the live run; a start still waiting for the service is dropped before it begins. */
  fun cancel() {
    val waiting = pendingStart
    if (waiting != null && waiting.isActive) {
      waiting.cancel(); pendingStart = null; held.clear()
      onState(TaskState.Cancelled)
      return
    }
    act({ actions.cancel() }) { actions.cancelIn(it) }
  }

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

  // -- Conversations ----------------------------------------------------------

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
      if (copyThrough) store.branch(activeId, targetId, turn, branchTitle(parentTitle), origin)
      else store.branchBefore(activeId, targetId, turn, branchTitle(parentTitle), origin)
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

  /** Hides the conversation at once, then removes it in the background. */
  fun deleteConversation(id: String) {
    // The add doubles as the guard: a second delete of an id already being removed returns
    // here, so removal is never launched twice for one row.
    if (!deleting.add(id)) return
    // The id is hidden before removal starts, and it is shown again if removal fails.
    // Rename and pin check this set and skip hidden ids.
    _deleted.update { it + id }
    if (id == _ui.value.conversationId) startOver(id) else unpark(id)
    scope.launch {
      try {
        removeConversation(id)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so the scope's cancellation still propagates; other
        // failures show the row again.
        throw e
      } catch (_: Exception) {
        // The conversation is still stored, so its row is shown again.
        _deleted.update { it - id }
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
    ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, label) }

  /** What the run in [conversationId] works toward. */
  fun runningGoal(conversationId: String): String? = runGoal(conversationId)

  /** Whether the live conversation may change now: always in parallel mode, otherwise only
   *  while no run is busy. */
  fun canSwitch(): Boolean = parallel() || !busy()

  // -- Reduction ------------------------------------------------------------

  /** A package as its app name, else as given. */
  private val label: (String) -> String = { appLabel(it) ?: it }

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
      val reduced = reduce(offered, s, label, toolLabels::label)
      // True only on the active-to-inactive transition, so a repeated terminal state does
      // not restamp the run id or elapsed time.
      val ended = !active(reduced.status) && active(before.status)
      // On the run's end, record its run id and runtime, queue unconsumed steers as next,
      // and attach the run's notes.
      // The run marks the steers it took before it ends, but the chat may hear of the end first.
      val taken = if (ended) steers.value.filter { n -> n.state == SteerState.Joined }.map { n -> n.id }.toSet() else emptySet()
      val finished = if (ended) {
        val endedId = endedRunFor(it.conversationId)
        val elapsed = elapsedOf(before)
        // Steers the run never consumed are queued as next rather than lost.
        val carried = reduced.steers.map { note ->
          if (note.state.unconsumed) note.copy(state = SteerState.Next) else note
        }
        withSummarizing(
          withNotes(reduced.copy(runId = endedId, elapsed = elapsed, steers = carried), runNotes.value))
      } else {
        // A live run still without an id takes the conversation's live run id.
        val late = reduced.runId ?: it.conversationId
          ?.takeIf { active(reduced.status) && reduced.runId == null }
          ?.let(liveRunId)
        late?.let { reduced.copy(runId = it) } ?: reduced
      }
      val exchanges = it.exchanges.toMutableList().also { list -> list[liveIndex] = finished }
      // Steers a run of this conversation never took wait for the conversation's next turn.
      val queued = it.conversationId?.takeIf { ended }
        ?.let { c -> carryNotes(before.steers.filter { n -> n.state != SteerState.Joined && n.id !in taken }, c, clock()) }.orEmpty()
      it.copy(exchanges = exchanges, pip = gated(pipFor(it.pip, before.status, finished)), draftNotes = it.draftNotes + queued,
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
      // A conversation whose run the service already let go of starts its queued follow-up now.
      _ui.value.conversationId?.takeIf { it !in activeConversations.value }
        ?.let { c -> (flightsOf(_ui.value)[c] as? MessageFlight.Queued)?.let { drainQueue(c, it) } }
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

    @JvmName("activeState")
    private fun active(s: TaskState): Boolean = s.active()

    @JvmName("activeStatus")
    private fun active(s: ExchangeStatus): Boolean = s.active()

    @JvmName("needsUserStatus")
    private fun needsUser(s: ExchangeStatus): Boolean = s.needsUser()

    // Held and waiting states count as active too; only Idle and the three end states do not.
    private fun TaskState.active(): Boolean =
      this != TaskState.Idle &&
        this !is TaskState.Succeeded &&
        this !is TaskState.Failed &&
        this != TaskState.Cancelled

    // Statuses that need the user count as active here as well.
    private fun ExchangeStatus.active(): Boolean =
      this !is ExchangeStatus.Done &&
        this !is ExchangeStatus.Failed &&
        this !is ExchangeStatus.Cancelled

    /** Waiting on the user (takeover, input, a pause, an approval): it cannot finish alone. */
    private fun ExchangeStatus.needsUser(): Boolean =
      this is ExchangeStatus.NeedsTakeover ||
        this is ExchangeStatus.NeedsInput ||
        this is ExchangeStatus.Paused ||
        this is ExchangeStatus.NeedsConfirmation

    /**
     * Turns one [TaskState] into the exchange's status, progress note, step rows and
     * per-step actions, as a pure function.
     */
    internal fun reduce(
      ex: Exchange,
      s: TaskState,
      appLabel: (String) -> String = { it },
      toolLabel: (String) -> String = { it },
    ): Exchange {
      val e = state(ex, s, appLabel)
      // Rows are built from the exchange after its new status is set, so the last row
      // reflects this state.
      return e.copy(rows = rows(e, toolLabel, appLabel),
        actions = actionsOf(e.activities, appLabel, toolLabel))
    }

    /** Per-step actions, grouped from the activities by step. */
    private fun actionsOf(
      activities: List<RunEvent.Activity>,
      appLabel: (String) -> String,
      toolLabel: (String) -> String,
    ): Map<Int, List<StepAction>> = activities
      .groupBy { it.step }
      .mapValues { (_, acts) ->
        acts.map { a ->
          StepAction(
            toolLabel(a.label),
            a.target?.let { where(it, appLabel) },
            a.effect,
            a.failed,
          )
        }
      }

    /** The [TaskState] → [Exchange] mapping (the status/note half of [reduce]). */
    private fun state(
      ex: Exchange,
      s: TaskState,
      appLabel: (String) -> String,
    ): Exchange = when (s) {
      // Idle carries no information, so it leaves the exchange as it is.
      TaskState.Idle -> ex
      is TaskState.Running -> {
        val stat = s.progress?.let { StatusCopy.progress(it) }
        // Narration is preferred over reason, and a blank text counts as none.
        val note = (s.narration ?: s.reason)?.takeIf { it.isNotBlank() }
        // Nothing to show yet: no progress, no tool and no narration.
        val paused = stat == null && s.tool == null && note == null
        val card = ExchangeStatus.Working
        val preview = s.preview
        var notes = note ?: ""
        // Progress text wins over narration for the live note, and a run with nothing to
        // show clears it.
        if (paused) notes = ""
        else if (stat != null) notes = stat
        // Only steps above zero with a note are recorded. A later note for the same step
        // replaces the earlier one, and an empty update keeps the notes already held.
        val map = if (s.step > 0 && note != null) ex.notes + (s.step to note) else ex.notes
        ex.copy(status = card, paused = paused, coaching = preview, notes = map, progressNote = notes)
      }
      is TaskState.Held -> ex.copy(
        status = if (s.reason == TaskGate.LOCKED) ExchangeStatus.WaitingUnlock
                 else if (s.reason.queued) ExchangeStatus.Queued(s.reason.why)
                 else ExchangeStatus.Paused(s.reason.why, s.reason.resumable),
        paused = false,
        coaching = null,
      )
      is TaskState.WaitingTakeover -> ex.copy(
        status = ExchangeStatus.NeedsTakeover(s.reason, s.message, s.item, s.amount, s.address),
        paused = false,
        coaching = null,
      )
      is TaskState.WaitingInput -> ex.copy(
        status = ExchangeStatus.NeedsInput(s.prompt, s.options),
        paused = false,
        coaching = null,
      )
      is TaskState.WaitingConfirmation -> ex.copy(
        status = ExchangeStatus.NeedsConfirmation(
          title = ConfirmationCopy.title(s.request),
          detail = ConfirmationCopy.detail(s.request, appLabel(s.request.app)),
          requestKey = ConfirmationNotifier.requestKey(s),
        ),
        paused = false,
        coaching = null,
      )
      is TaskState.Succeeded -> ex.copy(
        status = ExchangeStatus.Done(
          s.answer.trim(), s.sources, checked = s.verified, note = s.note, unconfirmed = s.unconfirmed,
          declined = !s.reviewed,
        ),
        paused = false,
        coaching = null,
        progressNote = "",
      )
      is TaskState.Failed -> ex.copy(
        status = ExchangeStatus.Failed(s.reason),
        paused = false,
        coaching = null,
        progressNote = "",
      )
      TaskState.Cancelled -> ex.copy(
        status = ExchangeStatus.Cancelled(),
        paused = false,
        coaching = null,
        progressNote = "",
      )
    }

    /** The live step readout: one row per recorded tool call, the newest marked with
     *  the run's state. */
    internal fun rows(
      ex: Exchange,
      toolLabel: (String) -> String,
      appLabel: (String) -> String,
    ): List<StepRow> {
      val out = mutableListOf<StepRow>()
      val seen = mutableSetOf<Int>()
      for (e in ex.activities) {
        val place = e.target?.let { where(it, appLabel) }
        if (e.kind == "observe") {
          // An observation with no readable place is shown only when it failed, and then
          // under its tool label.
          if (place == null && !e.failed) continue
          val t = if (place == null) toolLabel(e.label) else
            e.title?.takeIf { it.isNotBlank() }?.let { tr(R.string.step_viewed_part, place, it) }
              ?: tr(R.string.step_viewed, place)
          val sub = if (e.failed) tr(R.string.step_failed) else ""
          // Only the row just before is compared, so the same view seen again after
          // another row gets a row of its own.
          val last = out.lastOrNull()
          // A repeated observation of the same place adds no new row.
          if (last?.title == t && last.subtitle == sub) continue
          out += StepRow(e.step, t, sub, StepState.Ok)
          continue
        }
        // A step's note goes on its first row only.
        val note = if (seen.add(e.step)) ex.notes[e.step] ?: "" else ""
        // When there is no place the title is the tool label alone, with no separator.
        val title = listOfNotNull(toolLabel(e.label), place).joinToString(" · ")
        val sub = if (e.failed) tr(R.string.step_failed) else ""
        out += StepRow(e.step, title, sub, StepState.Ok, note)
      }
      // This return comes before out.last() and lastIndex, which would throw on an empty
      // list.
      if (out.isEmpty()) return out
      // Only the newest row takes the run's state; earlier rows stay Ok.
      val term = when (ex.status) {
        // Held, queued and waiting statuses fall to Wait, because the run has stopped
        // without ending.
        ExchangeStatus.Working -> StepState.Run
        is ExchangeStatus.Done -> StepState.Ok
        is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> StepState.Dim
        else -> StepState.Wait
      }
      // Only the newest row takes the run's state, so when the status changes it moves onto
      // whichever row is last at that moment.
      out[out.lastIndex] = out.last().copy(state = term)
      return out
    }

    /** A tool target as the user reads it: a site without its prefix, a package as its
     *  app name, other text as given. */
    private fun where(target: String, appLabel: (String) -> String): String? = when {
      // A blank target yields no place, so callers add no place text.
      target.isBlank() -> null
      target.startsWith("网站 ") -> target.removePrefix("网站 ")
      // A package name is shown as its app label rather than the raw name.
      PACKAGE_NAME_RE.matches(target) -> appLabel(target)
      else -> target
    }

    /** A stored outcome as the answer text; the turn keeps no sources, so those of its run are looked up when asked. */
    private fun answerParts(outcome: String): Pair<String, List<AnswerSource>?> = outcome.trim() to emptyList()

    /** A past turn as a card: a finished task, an unverified one that keeps its answer,
     *  a stopped one, or a failure with the outcome as its reason. */
    private fun fromTurn(t: Turn): Exchange = Exchange(
      goal = t.userText,
      rows = emptyList(),
      status = when (t.status) {
        "succeeded" -> {
          val (text, sources) = answerParts(t.outcome)
          ExchangeStatus.Done(text, sources)
        }
        "cancelled" -> ExchangeStatus.Cancelled(Conversation.stopSummary(t))
        // Something was done, and the run could not confirm it: keep its answer.
        "unverified" -> {
          val (text, sources) = answerParts(t.outcome)
          ExchangeStatus.Done(text, sources, checked = false,
            note = t.note, unconfirmed = t.unconfirmed)
        }
        else -> ExchangeStatus.Failed(t.outcome)
      },
      streaming = false,
      runId = t.runId,
      memoryNotes = t.memoryNotes,
      usedMemory = t.usedMemory,
      skillNotes = t.skillNotes,
      steers = t.steers.mapIndexed { i, msg ->
        SteerNote("turn-$i", msg, SteerState.Joined,
          interrupted = t.interruptedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
          finished = t.finishedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() })
      },
      keptPage = t.keptPage,
      keptPageClosed = t.keptPageClosed,
    )

    // Each byte size becomes its label from sizeLabel before the attachment lines are
    // composed.
    internal fun withAttachments(text: String, files: List<Pair<String, Long>>): String =
      AttachmentLines.compose(text, files.map { (name, size) -> name to sizeLabel(size) })

    fun sizeLabel(bytes: Long): String = when {
      bytes < 1024L -> "$bytes B"
      // Adding 512 rounds to the nearest KB, half up: 1536 bytes gives "2 KB", and 1048575
      // gives "1024 KB".
      bytes < 1048576L -> "${(bytes + 512) / 1024} KB"
      else -> String.format(Locale.ROOT, "%.1f MB", bytes / 1.048576E6)
    }
  }
}
