package com.pelberio.mika.cap.web

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * The app's one kept page, held in [slot] after its task ended. The slot holds the page's tab
 * and the host it renders in; whenever the page leaves the slot (closed, replaced, expired)
 * both are released on the main thread.
 */
class PageKeeper(private val slot: KeptPageSlot<*>) {
    val page: StateFlow<KeptPage?> get() = slot.page

    private val main = Handler(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    private val held: KeptPageSlot<Any> get() = slot as KeptPageSlot<Any>

    /** Keeps [tab], rendering in [host], for [origin]'s run; null when the page has no web host. */
    fun keep(tab: WebTab, host: WebHost, origin: KeptOrigin): KeptPage? {
        val url = tab.view.url
        val site = url?.let { WebUrlPolicy.host(it) } ?: return null
        val previous = held.handle()
        val page = held.keep(tab to host, origin, site, url, tab.view.title)
        previous?.let(::release)
        main.removeCallbacks(expire)
        main.postDelayed(expire, (page.closesAt - page.keptAt).coerceAtLeast(0))
        return page
    }

    fun close(reason: KeptPageClose): Boolean {
        val h = held.handle()
        return slot.close(reason).also { closed -> if (closed) h?.let(::release) }
    }

    fun recordFor(runId: String?): Pair<String, String?>? = slot.recordFor(runId)

    /** The kept page's latest frames, twice a second; null while nothing is kept. */
    fun frames(): Flow<Bitmap?> = flow {
        while (true) {
            emit(((held.handle() as? Pair<*, *>)?.second as? WebHost)?.latestFrame())
            delay(FRAME_MS)
        }
    }

    private val expire = Runnable {
        val h = held.handle()
        if (slot.expireIfDue()) h?.let(::release)
    }

    private fun release(handle: Any) {
        val (tab, host) = handle as? Pair<*, *> ?: return
        main.post {
            runCatching { (tab as? WebTab)?.destroy() }
            runCatching { (host as? WebHost)?.close() }
        }
    }

    private companion object {
        const val FRAME_MS = 500L
    }
}
