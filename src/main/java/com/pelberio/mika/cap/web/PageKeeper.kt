package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.KeptPageClose
import kotlinx.coroutines.flow.StateFlow

/** The app's one kept page, held in [slot] after its task ended. */
class PageKeeper(private val slot: KeptPageSlot<*>) {
    val page: StateFlow<KeptPage?> get() = slot.page

    fun close(reason: KeptPageClose): Boolean = slot.close(reason)

    fun recordFor(runId: String?): Pair<String, String?>? = slot.recordFor(runId)
}
