/*
 * Holds the chat screen state in one StateFlow and turns user actions on memory notes, skill
 * notes, shared files and attachments into coroutines on the given scope. Note and skill handlers
 * call learning first when it is present, then pass the change to editNotes. editNotes rewrites
 * the matching exchange and saves its notes when a conversation id is set. Picked attachments are
 * described first and merged through AttachTray only if attaching is still allowed.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.memory.RunNotes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val scope: CoroutineScope,
    private val actions: TaskActions,
    private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>,
    private val memoryItems: StateFlow<List<MemoryItem>> = MutableStateFlow(emptyList()),
    internal val learning: LearningActions? = null,
    initial: ChatUi,
) {
    internal val _ui = MutableStateFlow(initial)
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /**
     * Position of the live exchange in exchanges; any negative value means there is none, and
     * onSharedFiles then does nothing.
     */
    private var liveIndex = -1

    fun undoNote(runId: String, note: MemoryNote) {
        val token = note.undoToken ?: return
        scope.launch {
            // A null learning counts as a failed undo.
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
        // Notes without a pendingId are ignored.
        val id = note.pendingId ?: return
        scope.launch {
            learning?.approve(id)
            // The note is dropped from the exchange even when learning is null.
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    fun rejectNote(runId: String, note: MemoryNote) {
        scope.launch {
            // Rejecting calls nothing in learning; the shorter list reaches storage only through
            // the save in editNotes.
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    // Maps memory ids to their stored texts, skipping ids that are no longer known.
    fun usedMemoryTexts(ids: List<String>): List<String> {
        // If two items share an id, the later one wins.
        val byId = memoryItems.value.associateBy { it.id }
        return ids.mapNotNull { byId[it]?.content }
    }

    fun viewSkill(note: SkillNote) {
        note.draftId?.let { learning?.viewSkill(it) }
    }

    fun restoreSkill(runId: String, note: SkillNote) {
        // Only suspended skills can be restored or deleted, since suspended holds the id passed to
        // learning.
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
        // Captured inside update so the saved notes match what was written; if update reruns the
        // lambda, the last run's value is kept.
        var changed: Exchange? = null
        _ui.update { st ->
            st.copy(exchanges = st.exchanges.map {
                if (it.runId == runId) change(it).also { c -> changed = c } else it
            })
        }
        // With no exchange matching runId, changed stays null and nothing is saved.
        val after = changed ?: return
        // Without a conversation id, the edit stays in memory only.
        val convId = _ui.value.conversationId ?: return
        learning?.save(RunNotes(convId, runId, after.memoryNotes, after.usedMemory, after.skillNotes))
    }

    // Attaches the files shared during the live exchange to it.
    internal fun onSharedFiles(files: List<SharedFile>) {
        if (liveIndex < 0) return
        _ui.update { st ->
            val list = st.exchanges.toMutableList()
            val index = liveIndex
            // Checked again against the current list, because liveIndex may be past its end.
            if (index >= 0 && index < list.size) {
                list[index] = list[index].copy(sharedFiles = files)
            }
            st.copy(exchanges = list)
        }
    }

    /**
     * Attaching needs the feature enabled, an Idle composer and no import in progress.
     */
    private fun canAttach(ui: ChatUi): Boolean =
        ui.attachEnabled && ui.composer == ComposerMode.Idle && !ui.importing

    fun attach(uris: List<String>) {
        if (uris.isEmpty() || !canAttach(_ui.value)) return
        scope.launch {
            // A failed description attaches nothing; cancellation still propagates.
            val described = try {
                describeAttachments(uris)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            _ui.update { st ->
                if (canAttach(st)) {
                    val (added, dropped) = AttachTray.add(st.attachments, described)
                    // Each merged batch clears earlier errors and replaces the previous dropped
                    // list.
                    st.copy(attachments = added, attachErrors = emptyList(), droppedAttachments = dropped)
                } else {
                    st
                }
            }
        }
    }
}
