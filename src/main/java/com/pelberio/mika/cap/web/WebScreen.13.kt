package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.PageScriptRunner
import com.pelberio.mika.core.cap.web.NavResult
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.TabInfo
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.cdp.CdpConnectionClosedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pool-backed methods also need a non-null taskId; [navigate] and [switchTab] throw
 * NullPointerException when it is null.
 */
class WebScreen(
    /** The active tab, or null when none is open. */
    private val currentTab: () -> WebTab?,
    /**
     * The tab pool. When null, [navigate], [tabs], [switchTab] and [closeTab] throw
     * [UnsupportedOperationException].
     */
    private val pool: WebTabPool?,
    /** The task id keying the pool's per-task current tab. */
    private val taskId: String?,
    /**
     * The task's files, whose downloads [navigate] folds into its result; null disables download
     * reporting.
     */
    private val files: WebFiles? = null,
) : WebPort {

    /**
     * Run [code] in the current tab's page context through the tab's DevTools session.
     */
    override suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun {
        // With no tab open, surface a crashed tab if there is one rather than reporting no tab.
        val anyCrashed = crashedTab()
        // A crashed tab is raised here only when no tab is current; a current tab's own crash
        // state is checked below.
        if (anyCrashed != null && currentTab() == null) {
            throw WebTabCrashed(anyCrashed)
        }
        val tab = currentTab() ?: return ScriptRun.Failed("no_tab_open", "No web page is open.")
        // A crashed tab's DevTools session is unreachable; fail fast.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A tab locked in the pool is handed over; no-op without a pool.
        pool?.let { if (it.isLocked(tab.id)) throw WebTabHandedOver(tab.id) }
        // Check for an open JS dialog before running (see [dialogGuard]).
        dialogGuard(tab)
        val session = tab.devtools.session(tab)
            ?: return ScriptRun.Failed("devtools_unavailable", "This page has no DevTools connection, so page scripts cannot run here.")
        return try {
            // The runner gets the same dialog check as its hook, so it can check for dialogs again
            // during the run.
            PageScriptRunner(session, runScriptHook = { dialogGuard(tab) }).run(code, timeoutMs, bridge)
        } catch (_: CdpConnectionClosedException) {
            // A lost connection on a crashed tab is reported as the crash.
            if (tab.crashed) throw WebTabCrashed(tab.id)
            ScriptRun.Failed("devtools_unavailable", "The page's DevTools connection was lost.")
        }
    }

    /**
     * Open [url] in the task's current tab, or in a new one when [newTab]. Reports the tab, whether
     * the load finished, and any error, download or dialog.
     *
     * Throws [WebTabHandedOver] before the main-thread hop when reuse would hit a locked tab.
     */
    override suspend fun navigate(url: String, newTab: Boolean): NavResult {
        val p = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        val task = taskId!!
        // Set on the main thread when the navigation opens a new tab.
        var created = false
        // The lock check is skipped for a new tab or a borrowed one, since only reuse of an owned
        // tab would touch the locked tab.
        p.current(task)?.let { if (!newTab && !borrowed(it) && p.isLocked(it.id)) throw WebTabHandedOver(it.id) }
        // Guard the current tab's JS dialog before reusing it; a new tab leaves it alone.
        val cur = p.current(task)
        // A crashed tab is skipped because its DevTools session is unreachable.
        if (cur != null && !newTab && !cur.crashed && !borrowed(cur)) dialogGuard(cur)
        // Create or take the tab on the main thread.
        val tab = withContext(Dispatchers.Main) {
            // The callback runs inside withContext, which returns before created is read, so
            // created is already set when it is read.
            navigateTab(p, task, newTab, this@WebScreen) { created = true }
        }
        // Track the tab's network before the load so [settle] can wait for its requests.
        val net = network(tab)
        // Count finished downloads before the load, so a download this load started can be told apart.
        val downloadsBefore = files?.downloads?.count() ?: 0
        tab.load(url, 20_000L)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A cleartext `http://` page blocked with ERR_CLEARTEXT_NOT_PERMITTED is retried over https;
        // the original URL is then reported as the requested one.
        val cleartextBlocked = tab.mainFrameError?.contains("ERR_CLEARTEXT_NOT_PERMITTED") == true
        val requestedUrl: String?
        if (cleartextBlocked && url.startsWith("http://", ignoreCase = true)) {
            requestedUrl = url
            tab.load("https://" + url.substring("http://".length), 20_000L)
            if (tab.crashed) throw WebTabCrashed(tab.id)
        } else {
            requestedUrl = null
        }
        // Give a started download time to be named, then take the newest one since the load began.
        files?.downloads?.awaitNamed(1_500L)
        // This is null when no download finished after the count taken before the load.
        val download = files?.downloads?.since(downloadsBefore)?.lastOrNull()
        // A load that became a download is not reported as a navigation error.
        val error = if (download != null || tab.loadBecameDownload) null else tab.mainFrameError
        val dialog = tab.dialogs.current
        // Wait for rendering to settle only on a finished load with no error and no open dialog.
        val settleSucceeded = if (tab.lastLoadFinished && error == null && dialog == null) settle(tab, net) else null
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // Without a reported HTTP error status, probe the page unless it errored, downloaded or shows a dialog.
        val httpErrorStatus = tab.httpErrorStatus
            ?: if (error == null && download == null && dialog == null)
                // The page is probed only when the tab reported no error status itself.
                script(tab).navStatus() else null
        val tabId = tab.id
        // An unknown URL is reported as an empty string.
        val current = this.url(tab) ?: ""
        val pageTitle = title(tab)
        return NavResult(
            tab = TabInfo(tabId, current, pageTitle, foreground = true),
            loaded = tab.lastLoadFinished && error == null && download == null && dialog == null,
            httpErrorStatus = httpErrorStatus,
            created,
            externalApp = tab.lastExternalLink,
            settleSucceeded = settleSucceeded,
            error = error,
            requestedUrl = requestedUrl,
            download = download,
            dialog = dialog,
        )
    }

    /** List the open web tabs, read on the main thread. */
    override suspend fun tabs(): List<TabInfo> {
        val p = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        return withContext(Dispatchers.Main) { tabsOnMain(p, this@WebScreen) }
    }

    /** Foreground an existing tab; refused while the task's current tab is locked. */
    override suspend fun switchTab(tabId: String): TabInfo {
        val p = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        val task = taskId!!
        // Unlike [navigate], this lock check makes no exception for borrowed tabs.
        p.current(task)?.let { if (p.isLocked(it.id)) throw WebTabHandedOver(it.id) }
        return withContext(Dispatchers.Main) { switchTabOnMain(p, this@WebScreen, tabId) }
    }

    /** Close a tab, on the main thread. */
    override suspend fun closeTab(tabId: String): Boolean {
        val p = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        return withContext(Dispatchers.Main) { closeTabOnMain(p, this@WebScreen, tabId) }
    }

}
