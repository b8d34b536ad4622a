/*
 * Keeps the chat screen's state in one StateFlow of ChatUi and changes it only through
 * copy-on-update, with liveIndex pointing at the exchange that is still running. When the user
 * leaves a conversation while its turn is still running, that exchange is parked along with its
 * screen flags. A coroutine then waits for the conversation's first non-null run state and passes
 * it to commitParked, and unpark cancels that wait. Activity and steer updates are merged into the
 * live exchange, while run notes and summarizing marks are applied to each exchange by run id. The
 * parallel flag is cached and re-read only while no turn is live.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Only scope, shownTask, activeConversations, actions and store lack defaults; every other
 * collaborator is a flow or lambda with an empty or no-op default.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val shownTask: StateFlow<Pair<String, TaskState>?>,
    private val activeConversations: StateFlow<List<String>>,
    actions: TaskActions,
    store: ConversationStore,
    busy: StateFlow<Boolean> = MutableStateFlow(false),
    private val appLabel: (String) -> String = { it },
    pipOpen: StateFlow<Boolean> = MutableStateFlow(false),
    pendingTask: StateFlow<String?> = MutableStateFlow(null),
    openApp: (String) -> Unit = {},
    overlay: StateFlow<Boolean>? = null,
    private val parallelFlag: () -> Boolean = { false },
    branchCopyFlow: StateFlow<BranchCopyResult?> = MutableStateFlow(null),
    private val memoryItems: StateFlow<List<MemoryItem>> = MutableStateFlow(emptyList()),
    private val runState: (String) -> StateFlow<TaskState?>? = { MutableStateFlow(null) },
    copyText: (String) -> Unit = {},
    runNotes: StateFlow<Map<String, RunNotes>> = MutableStateFlow(emptyMap()),
    /**
     * 学习相关的回调 + 状态。默认空——测试构造不用传。
     */
    learning: LearningActions? = null,
    private val steers: StateFlow<List<SteerNote>> = MutableStateFlow(emptyList()),
    learningBusy: StateFlow<Boolean> = MutableStateFlow(false),
    otherRunningIds: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    sendSteer: suspend (String, String) -> Unit = { _, _ -> },
    cancelRun: suspend (String) -> Unit = {},
    /** 活动标签化。 */
    private val toolLabels: ToolLabels = ToolLabels(knownTools()),
    suggestions: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    recentApps: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    private val summarizing: StateFlow<Set<String>> = MutableStateFlow(emptySet()),
    newConversation: () -> Unit = {},
    deleteImpact: (String) -> DeleteImpact = { DeleteImpact(false, 0) },
    deleteConversation: suspend (String) -> Unit = {},
    val keptPage: StateFlow<KeptPage?> = MutableStateFlow(null),
    private val closeKept: () -> Unit = {},
    workspace: BranchWorkspace? = null,
    titleOf: (String) -> String = { it },
    ioDispatcher: CoroutineContext = Dispatchers.IO,
) {
    /** 停放中的一轮：切走会话时仍在运行的那条 exchange 及其界面标记。 */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    // Screen flags for the live turn; parkLive copies both into Parked so they travel with the
    // parked exchange.
    private var pipClosed = false
    private var screenSeen = false

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /** 对外暴露的「已删除对话 id 集合」。 */
    val deleted: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    /** 上一轮删除触发的 branch copy 结果。 */
    val branchCopy: StateFlow<BranchCopyResult?> = branchCopyFlow
    /** 后台仍在运行、但不在当前界面的任务 id。 */
    val otherRunning: StateFlow<List<String>> = otherRunningIds

    // Parked turns keyed by conversation id, in insertion order; parkedJobs uses the same keys,
    // each job waiting on that conversation's run state.
    private val parked: MutableMap<String, Parked> = LinkedHashMap()
    private val parkedJobs: MutableMap<String, Job> = LinkedHashMap()
    // Last value read from parallelFlag; parallel() and refreshParallel() decide when it is read
    // again.
    private var parallelOn = false
    // Index into ui.exchanges of the running exchange, or -1 when none is live.
    private var liveIndex = -1

    fun closeKeptPage() {
        closeKept()
    }

    /**
     * 切会话/新建时，若当前一轮还在运行，就把它停放起来，并在后台监听该会话的运行状态。
     */
    private fun parkLive() {
        val snap = _ui.value
        val sid = snap.conversationId ?: return
        val ex = snap.exchanges.getOrNull(liveIndex) ?: return
        // 仅当它还在运行表里时才停放。
        if (active(ex.status) && activeConversations.value.contains(sid)) {
            // A second park of the same conversation replaces the entry, and the old watcher is
            // cancelled next so two jobs never commit one conversation.
            parked[sid] = Parked(ex, screenSeen, pipClosed)
            parkedJobs.remove(sid)?.cancel()
            // With no run-state flow the entry stays parked but unwatched, and only unpark removes
            // it.
            val rs = runState(sid) ?: return
            parkedJobs[sid] = scope.launch {
                // first() suspends until the run reports a non-null state, so a job cancelled by
                // unpark or a re-park never reaches commitParked.
                val result = rs.filterNotNull().first()
                commitParked(sid, result)
            }
        }
    }

    /** 取回并摘掉某会话的停表条目。 */
    private fun unpark(sid: String): Parked? {
        // The watcher is cancelled before the entry is removed, so it cannot commit a turn the
        // caller is taking back; returns null if the conversation was never parked.
        parkedJobs.remove(sid)?.cancel()
        return parked.remove(sid)
    }

    /** 只有在没有进行中的一轮且运行表为空时才重新读取并行开关，其余时间沿用上次的值。 */
    private fun parallel(): Boolean {
        // Re-reads the flag only when nothing is live anywhere, so runs that started in one mode
        // keep that mode until all of them finish.
        if (liveIndex < 0 && activeConversations.value.isEmpty()) {
            parallelOn = parallelFlag()
        }
        return parallelOn
    }

    private fun refreshParallel() {
        // Unlike parallel(), this ignores the run table and refreshes whenever no exchange on
        // screen is live.
        if (liveIndex < 0) {
            parallelOn = parallelFlag()
        }
    }

    /** 已取消且尚无摘要的一轮，按运行 id 是否在摘要集合里标记「摘要中」。 */
    private fun withSummarizing(exchange: Exchange, set: Set<String> = summarizing.value): Exchange {
        // Exchanges that are not cancelled pass through unchanged.
        val cancelled = exchange.status as? ExchangeStatus.Cancelled ?: return exchange
        val runId = exchange.runId
        // Example: summary null, runId "r1" and set {"r1"} gives true; once a summary exists the
        // mark is false even if the id is still in the set.
        val isSummarizing = cancelled.summary == null && runId != null && set.contains(runId)
        // Returning the same instance when the mark already matches avoids a needless copy and
        // state emission.
        return if (cancelled.summarizing == isSummarizing) {
            exchange
        } else {
            exchange.copy(status = cancelled.copy(summarizing = isSummarizing))
        }
    }

    private fun onActivities(activities: List<RunEvent.Activity>) {
        // Activities that arrive while no turn is live are dropped.
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // Guards against the list having shrunk since liveIndex was set.
            if (liveIndex in exchanges.indices) {
                val withActivities = exchanges[liveIndex].copy(activities = activities)
                // Rows and actions are rebuilt from the whole new activity list each time, not
                // patched.
                exchanges[liveIndex] = withActivities.copy(
                    rows = rows(withActivities, toolLabels::label, appLabel),
                    actions = actionsOf(activities, appLabel, toolLabels::label),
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
            // A note counts as fresh only if its id appears on no exchange at all, not just on the
            // live one.
            val fresh = notes.filter { it.id !in known }
            ui.copy(exchanges = ui.exchanges.mapIndexed { i, ex ->
                var next = if (ex.steers.any { byId.containsKey(it.id) }) {
                    // Only state, interrupted and finished are taken from the update; a null
                    // interrupted or finished keeps the old value.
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
                // Fresh notes attach only to the live exchange and only while its status is
                // active; otherwise they are not stored and come back as fresh on the next call.
                // Example: the live exchange holds steer a and notes are [a, b], so a is updated
                // and b is appended.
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
        // An exchange with no runId, or whose run has no notes entry, is returned as is.
        val runNotes = exchange.runId?.let { notes[it] } ?: return exchange
        // The three note fields are replaced wholesale from the run's notes, not merged.
        return exchange.copy(
            memoryNotes = runNotes.memoryNotes,
            usedMemory = runNotes.usedMemory,
            skillNotes = runNotes.skillNotes,
        )
    }

    // Looks up the memory item by the note's memoryId in the current list; when none matches, text
    // receives null.
    fun noteText(note: MemoryNote): String =
        note.text(memoryItems.value.firstOrNull { it.id == note.memoryId })
}
