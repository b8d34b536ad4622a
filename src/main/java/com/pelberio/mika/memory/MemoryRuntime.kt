package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.knowledge.AppKnowledgeStore
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.skills.SkillStore
import com.pelberio.mika.settings.MemorySwitches
import com.pelberio.mika.ui.LearningActions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The process's memory side: the [scope] learning and stop summaries run in, which outlives the
 * task service, the user's memory [store], and the pending request to open the Memory screen.
 */
class MemoryRuntime private constructor(private val context: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val store = MemoryStore(File(context.filesDir, "memory/memories.json"))

    /** The user's skills and their drafts. */
    val skills = SkillStore(File(context.filesDir, "memory/skills.json"))

    /** App notes: drafts for review and the notes in use. */
    val appKnowledge = AppKnowledgeStore(File(context.filesDir, "memory/app-notes.json"))

    private val prefs = context.getSharedPreferences("memory_switches", Context.MODE_PRIVATE)
    private val _switches = MutableStateFlow(
        MemorySwitches(prefs.getBoolean(USE, true), prefs.getBoolean(AUTO, true), prefs.getBoolean(LEARN, true)),
    )

    /** Whether memory is used, saved without asking, and whether runs are learned from. */
    val switches: StateFlow<MemorySwitches> = _switches.asStateFlow()

    fun setSwitches(s: MemorySwitches) {
        prefs.edit().putBoolean(USE, s.useMemory).putBoolean(AUTO, s.autoRemember).putBoolean(LEARN, s.learnSkills).apply()
        _switches.value = s
    }

    private val _openRequest = MutableStateFlow<String?>(null)

    /** The skill draft to show on the Memory screen's skills, or null when nothing asks. */
    val openRequest: StateFlow<String?> = _openRequest.asStateFlow()

    /** Asks the app to open Memory on [draftId]; null clears the request once it was shown. */
    fun requestOpen(draftId: String?) {
        _openRequest.value = draftId
    }

    /** What the chat's learning notes do: undo or approve a memory, open a skill draft, restore or delete a skill, keep the notes. */
    val learning: LearningActions = object : LearningActions {
        override suspend fun undo(token: String) = withContext(Dispatchers.IO) {
            store.items.value.any { it.id == token }.also { if (it) store.remove(token) }
        }

        override suspend fun approve(pendingId: String) {
            withContext(Dispatchers.IO) { store.update(pendingId) { it.copy(status = MemoryStatus.active) } }
        }

        override fun viewSkill(draftId: String) = requestOpen(draftId)

        override suspend fun restoreSkill(name: String) {
            withContext(Dispatchers.IO) { skills.update(name) { it.copy(status = SkillStatus.active) } }
        }

        override suspend fun deleteSkill(name: String) = withContext(Dispatchers.IO) { skills.remove(name) }

        override suspend fun save(notes: RunNotes) = withContext(Dispatchers.IO) {
            ConversationStore.shared(context).updateTurn(notes.conversationId, notes.runId) {
                it.copy(memoryNotes = notes.memoryNotes, usedMemory = notes.usedMemory, skillNotes = notes.skillNotes)
            }
        }
    }

    /** Forgets every memory, and the memory notes of every conversation's turns. */
    suspend fun wipeAll() = withContext(Dispatchers.IO) {
        store.wipe()
        ConversationStore.shared(context).stripMemory(null)
    }

    companion object {
        private const val USE = "use_memory"
        private const val AUTO = "auto_remember"
        private const val LEARN = "learn_skills"

        @Volatile private var instance: MemoryRuntime? = null

        /** The one runtime of the process, whatever [context] it is asked from. */
        fun of(context: Context): MemoryRuntime =
            instance ?: synchronized(this) { instance ?: MemoryRuntime(context.applicationContext).also { instance = it } }
    }
}
