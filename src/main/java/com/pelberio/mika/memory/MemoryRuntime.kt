package com.pelberio.mika.memory

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process's memory side: the [scope] learning and stop summaries run in, which outlives the
 * task service, and the pending request to open the Memory screen.
 */
class MemoryRuntime private constructor() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _openRequest = MutableStateFlow<String?>(null)

    /** The skill draft to show on the Memory screen's skills, or null when nothing asks. */
    val openRequest: StateFlow<String?> = _openRequest.asStateFlow()

    /** Asks the app to open Memory on [draftId]; null clears the request once it was shown. */
    fun requestOpen(draftId: String?) {
        _openRequest.value = draftId
    }

    companion object {
        @Volatile private var instance: MemoryRuntime? = null

        /** The one runtime of the process, whatever [context] it is asked from. */
        fun of(@Suppress("UNUSED_PARAMETER") context: Context): MemoryRuntime =
            instance ?: synchronized(this) { instance ?: MemoryRuntime().also { instance = it } }
    }
}
