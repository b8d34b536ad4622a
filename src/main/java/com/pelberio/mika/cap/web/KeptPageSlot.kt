package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.KeptPageClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one kept page. What a handle *is* and how it is released stays with the
 * caller.
 *
 * `keep` and `close` are synchronous, so the reason of a close is recorded before a new
 * page takes the slot.
 */
class KeptPageSlot<H>(
    private val clock: () -> Long,
    private val release: (H) -> Unit,
    private val onClosed: (KeptPage, KeptPageClose) -> Unit = { _, _ -> },
    private val ttlMs: Long = HOUR_MS * 2,
) {
    private val _page = MutableStateFlow<KeptPage?>(null)
    val page: StateFlow<KeptPage?> = _page.asStateFlow()

    // Guarded by the monitor on this slot.
    private var held: H? = null
    private var counter = 0L
    private var lastClosed: Pair<KeptPage, KeptPageClose>? = null

    /** Closes any open page as replaced, then keeps [handle] as the new page. */
    fun keep(
        handle: H,
        origin: KeptOrigin,
        host: String,
        url: String?,
        title: String?,
    ): KeptPage {
        // The old page's onClosed runs before the new page is stored, so observers see the
        // replacement close first.
        close(KeptPageClose.Replaced)
        val now = clock()
        return synchronized(this) {
            held = handle
            val page = KeptPage(
                id = ++counter,
                conversationId = origin.conversationId,
                runId = origin.runId,
                goal = origin.goal,
                host = host,
                url = url,
                title = title,
                keptAt = now,
                closesAt = now + ttlMs,
            )
            _page.value = page
            page
        }
    }

    /** False if nothing was open. */
    fun close(reason: KeptPageClose): Boolean {
        // Taking and clearing the handle under the lock means only one caller releases it. A
        // racing close sees no page and returns false.
        val (page, held) = synchronized(this) {
            val page = _page.value ?: return false
            val held = this.held
            this.held = null
            _page.value = null
            lastClosed = page to reason
            page to held
        }
        // Released outside the lock: releasing a handle may block.
        held?.let { runCatching { release(it) } }
        onClosed(page, reason)
        return true
    }

    /** Closes only if the open page is still the one with [id]. */
    fun closeIf(id: Long, reason: KeptPageClose): Boolean =
        _page.value?.takeIf { it.id == id }?.let { close(reason) } ?: false

    fun expireIfDue(): Boolean {
        val page = _page.value ?: return false
        if (clock() < page.closesAt) return false
        // Closing by id leaves a page alone if it was replaced after the due check.
        return closeIf(page.id, KeptPageClose.Expired)
    }

    fun remainingMs(): Long? =
        _page.value?.let { (it.closesAt - clock()).coerceAtLeast(0) }

    @Synchronized
    fun handle(): H? = held

    /**
     * The host of the open page if [runId] opened it, with a `null` reason; otherwise the
     * host of the last closed page of that run together with the wire form of its close
     * reason; `null` if neither belongs to the run.
     */
    @Synchronized
    fun recordFor(runId: String?): Pair<String, String?>? {
        // A null run matches nothing, not even a page kept with a null runId.
        val run = runId ?: return null
        _page.value?.takeIf { it.runId == run }?.let { return it.host to null }
        return lastClosed?.takeIf { it.first.runId == run }?.let { (page, reason) ->
            page.host to reason.wire
        }
    }

    companion object {
        const val HOUR_MS = 60 * 60 * 1000L
    }
}
