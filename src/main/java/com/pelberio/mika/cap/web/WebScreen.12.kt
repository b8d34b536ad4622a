package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.EvalJs
import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.WebDialogOpen
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.cdp.CdpConnectionClosedException
import com.pelberio.mika.core.cap.web.cdp.ReadScriptRunner
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

/**
 * A [WebPort] over the attached web tab and, for background reads, the web task's tab pool.
 */
class WebScreen(
    /** The attached web page, or null when none is open. */
    private val currentTab: () -> WebTab?,
    /** The web task's tab pool. Null on a port with no pool: the pool-backed entry points
     *  fail loudly there. */
    private val pool: WebTabPool?,
    /** The owning task id, the key a background read opens its tab under. Null alongside [pool]. */
    private val taskId: String?,
) : WebPort {

    /** Read script runners, one per tab, replaced when the tab's CdpSession changes;
     *  WeakHashMap lets entries for dropped tabs go. */
    private val readers = WeakHashMap<WebTab, ReadScriptRunner>()

    /**
     * Reads [req]'s URL on a disposable tab opened from the web task's pool, under the
     * [backgroundReads] concurrency cap. A crash, a download, a main-frame error or a page
     * dialog comes back as a failed [PageText]. The tab is closed on every exit.
     */
    private suspend fun readInBackground(req: PageRead, abs: String): PageText {
        val pool = this.pool
            ?: throw UnsupportedOperationException("this web port has no tab pool")
        // This relies on taskId being set whenever pool is.
        val taskId = this.taskId!! // non-null alongside pool
        // The permit is held until the tab is closed, so the cap bounds the number of open
        // background tabs.
        backgroundReads.withPermit {
            // An empty page carrying only the failure note.
            fun failedRead(url: String, reason: String): PageText =
                PageText(url, "", "", emptyList(), emptyList(), false, null, error = reason)

            // The tab is opened and closed on the main dispatcher.
            val tab = withContext(Dispatchers.Main) { pool.openTab(taskId) }
            try {
                // A load failure is held and rethrown unchanged before any page checks, while the
                // outer finally still closes the tab.
                var primary: Throwable? = null
                try {
                    tab.load(abs, timeoutMs = 20_000L)
                    // A cleartext-blocked http:// load is retried once over https://.
                    val err = tab.mainFrameError
                    if (!tab.crashed && err != null && err.contains("ERR_CLEARTEXT_NOT_PERMITTED") && abs.startsWith("http://", ignoreCase = true)) {
                        tab.load("https://" + abs.substring("http://".length), timeoutMs = 20_000L)
                    }
                } catch (t: Throwable) {
                    primary = t
                }
                if (primary != null) throw primary
                // These checks run after any retry, so they judge the last load. A crash is
                // reported before a download, and a download before a main-frame error.
                if (tab.crashed) return failedRead(abs, "the page crashed while loading")
                if (tab.loadBecameDownload) return failedRead(abs, "the address is a file download, not a page")
                tab.mainFrameError?.let { return failedRead(abs, it) }
                // Let script-rendered content settle after a finished load before reading it.
                if (tab.lastLoadFinished) awaitQuiet(tab, 500L, 3_000L)
                try {
                    dialogGuard(tab)
                    val page = digestTab(tab, req)
                    return page
                } catch (e: WebTabCrashed) {
                    return failedRead(abs, "the page crashed while loading")
                } catch (d: WebDialogOpen) {
                    return failedRead(abs, "the page opened a JavaScript dialog while loading")
                }
            } finally {
                // Closed even when the read is cancelled.
                withContext(NonCancellable + Dispatchers.Main) { pool.closeTab(tab) }
            }
        }
    }

    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    override suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject): EvalJs {
        // A crashed tab is reported as a crash only while no tab is attached.
        crashedTab()?.takeIf { currentTab() == null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return EvalJs.Failed("no_tab_open", "No web page is open.")
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A tab locked in the pool has been handed over and is not driven from here.
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        dialogGuard(tab)
        val session = devtools(tab)
            ?: return EvalJs.Failed("devtools_unavailable", "This page has no DevTools connection, so read scripts cannot run here. Use web_read_page or web_observe instead.")
        // A cached runner bound to an earlier session is discarded and replaced, so a reconnected
        // tab never runs scripts over a stale connection.
        val read = readers.getOrPut(tab) { ReadScriptRunner(session) }.takeIf { it.session == session }
            ?: ReadScriptRunner(session).also { readers[tab] = it }
        return try {
            read.run(script, args, timeoutMs)
        } catch (e: CdpConnectionClosedException) {
            // A lost connection on a crashed tab is reported as the crash.
            if (tab.crashed) throw WebTabCrashed(tab.id)
            EvalJs.Failed("devtools_unavailable", "The page's DevTools connection was lost.")
        }
    }

}
