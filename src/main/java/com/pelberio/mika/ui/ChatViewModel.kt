package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class ChatViewModel(
  private val scope: CoroutineScope,
  taskState: StateFlow<TaskState>,
  private val takeoverStage: StateFlow<Takeover.Stage>,
  private val actions: TaskActions,
  private val store: ConversationStore,
  private val serviceBusy: StateFlow<Boolean>,
  private val appLabel: (String) -> String?,
  private val screenOpen: StateFlow<Boolean>,
  private val endedRunId: StateFlow<String?>,
  private val liveRunId: (String) -> String?,
  private val endedRunIds: StateFlow<Map<String, String>>?,
  private val parallelFlag: () -> Boolean,
  private val shownTask: StateFlow<Pair<String, TaskState>?>,
  private val activeConversations: StateFlow<List<String>>,
  private val runGoal: (String) -> String,
  private val runState: (String) -> StateFlow<TaskState>?,
  private val runNotes: StateFlow<Map<String, RunNotes>>,
  private val learning: LearningActions?,
  private val memoryItems: StateFlow<List<MemoryItem>>,
  private val sandboxReady: StateFlow<Boolean>,
  private val sharedFiles: StateFlow<List<SharedFile>>,
  private val importAttachments: suspend (String, List<String>) -> ImportResult?,
  private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>?,
  private val toolLabels: ToolLabels,
  private val activities: StateFlow<List<RunEvent.Activity>>,
  private val steers: StateFlow<List<SteerNote>>,
  private val summarizing: StateFlow<Set<String>>,
  private val clock: () -> Long,
  private val deletionImpact: (String) -> DeleteImpact,
  private val removeConversation: suspend (String) -> Unit,
  private val keptPage: StateFlow<KeptPage?>,
  private val closeKept: () -> Unit,
  private val branchWorkspace: BranchWorkspace?,
  private val branchTitle: (String) -> String,
  private val io: CoroutineContext,
) {
  private val _ui = MutableStateFlow(ChatUi())
  val ui: StateFlow<ChatUi> = _ui.asStateFlow()

  private val _deleted = MutableStateFlow<Set<String>>(emptySet())
  val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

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

  private val parked = mutableMapOf<String, Parked>()

  private val parkedJobs = mutableMapOf<String, Job>()
  // Read once at construction. Later changes to parallelFlag are not seen here.
  private var parallelOn = parallelFlag()
  private var liveIndex = -1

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
        _ui.update {
          // An Ask for Attach still sets waitingUser but shows no takeover banner. Any other Ask
          // shows both, and every other stage clears both.
          val holdFile = s is Takeover.Stage.Ask && s.action == TakeoverAction.Attach
          it.copy(takeoverBanner = s is Takeover.Stage.Ask && !holdFile, waitingUser = s is Takeover.Stage.Ask)
        }
      }
    }
    // Leaving the chat screen turns parallel routing off.
    scope.launch {
      // Only a false value acts. Opening the screen leaves parallel routing as it is.
      screenOpen.collect { open -> if (!open) setParallel(false) }
    }
    scope.launch {
      sandboxReady.collect { on -> _ui.update { it.copy(sandboxActive = on) } }
    }
    scope.launch {
      sharedFiles.collect { files -> _ui.update { it.copy(sharedFiles = files) } }
    }
    // Mirror the open conversation's run notes.
    scope.launch {
      runNotes.collect { all ->
        _ui.update { u ->
          u.copy(runNotes = u.selectedId?.let { all[it]?.steps }.orEmpty())
        }
      }
    }
    // Show tool activity for the open conversation; events for other chats are dropped.
    scope.launch {
      activities.collect { batch ->
        val cid = _ui.value.selectedId ?: return@collect
        _ui.update { u -> u.copy(transient = batch.filter { it.conversationId == cid }.map { it.id }
            .fold(u.transient) { acc, id -> acc.withActivity(id, toolLabels(id)) }) }
      }
    }
    // Mirror steer notes, leaving out intent notes.
    scope.launch {
      steers.collect { all ->
        _ui.update { u ->
          u.copy(taskNotes = all
            .filter { it.origin != SteerNote.Origin.Intent }
            .map { SteerNote(it.text, it.id, it.capsule) })
        }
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
      summarizing.collect { cs -> _ui.update { it.copy(summarizing = cs) } }
    }
  }

  // Steer notes waiting for the open conversation's run to end. They are moved into draftNotes by
  // the activeConversations collector.
  private val held = mutableListOf<SteerNote>()
}
