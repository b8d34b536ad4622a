package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.memory.MemoryStore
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

    private val _openRequest = MutableStateFlow<String?>(null)

    /** The skill draft to show on the Memory screen's skills, or null when nothing asks. */
    val openRequest: StateFlow<String?> = _openRequest.asStateFlow()

    /** Asks the app to open Memory on [draftId]; null clears the request once it was shown. */
    fun requestOpen(draftId: String?) {
        _openRequest.value = draftId
    }

    /** Forgets every memory, and the memory notes of every conversation's turns. */
    suspend fun wipeAll() = withContext(Dispatchers.IO) {
        store.wipe()
        ConversationStore.shared(context).stripMemory(null)
    }

    companion object {
        @Volatile private var instance: MemoryRuntime? = null

        /** The one runtime of the process, whatever [context] it is asked from. */
        fun of(context: Context): MemoryRuntime =
            instance ?: synchronized(this) { instance ?: MemoryRuntime(context.applicationContext).also { instance = it } }
    }
}
