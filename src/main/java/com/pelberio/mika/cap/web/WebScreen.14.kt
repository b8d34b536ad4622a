package com.pelberio.mika.cap.web

import android.util.Log
import com.pelberio.mika.cap.web.cdp.NetworkTracker
import com.pelberio.mika.core.cap.web.CapturedResponse
import com.pelberio.mika.core.cap.web.DevtoolsUnavailable
import com.pelberio.mika.core.cap.web.KeepOpenResult
import com.pelberio.mika.core.cap.web.SiteModeResult
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.WebTabIsUsers
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WebScreen(
    private val host: WebHost,
    private val currentTab: () -> WebTab?,
    /**
     * The live [WebTab]s, keyed by [WebTab.id]. Null for a host without a tab pool.
     */
    internal val pool: WebTabPool? = null,
    /**
     * This screen's clock, used for the network tracker's timestamps.
     */
    private val clock: () -> Long,
    private val keptNow: (() -> KeptPage?)? = null,
) : WebPort {

    // --- keeping a tab open after the task ---------------------------------------------------------------

    /**
     * The tab marked to outlive the task, together with the reason it was marked. Set by [keepOpen] on,
     * cleared by it off.
     */
    @Volatile private var keepMark: KeepMark? = null

    /**
     * A false keep clears any mark and reports the tab it was on, or no tab if none was marked. A
     * host without a page keeper or a tab pool throws before either branch runs.
     */
    override suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult? {
        val live = keptNow ?: throw UnsupportedOperationException("no page keeper")
        val tabs = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        if (!keep) {
            // Read before clearing so the reply names the tab that was just released.
            val aside = keepMark
            keepMark = null
            return KeepOpenResult(keeping = false, tab = aside?.tabId, loginUrl = null, page = null, host = null, maxPause = 2)
        }
        // No current tab: report a recorded crash if there is one, otherwise there is nothing to keep.
        val tab = currentTab() ?: run {
            val crashed = crashedTab()
            if (crashed != null) throw WebTabCrashed(crashed)
            return null
        }
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A tab the user opened is theirs, not the agent's to keep.
        if (tabs.isExternal(tab.id)) throw WebTabIsUsers(tab.id)
        // The view's URL and title are read on the main dispatcher, before the mark is set.
        val (livePage, landHost) = withContext(Dispatchers.Main) { tab.view.url to tab.view.title }
        // The mark is set only once the crash and user-tab checks have passed, so a rejected tab
        // is never marked.
        keepMark = KeepMark(tab.id, reason)
        Log.i("MikaWebScreen", "tab ${tab.id} marked to keep running after the task")
        return KeepOpenResult(
            keeping = true,
            tab = tab.id,
            loginUrl = livePage,
            page = landHost?.takeIf { it.isNotBlank() },
            host = livePage?.let { WebUrlPolicy.host(it) },
            maxPause = 2,
            keeperHost = live()?.host,
        )
    }

    // --- site mode and network captures, served from the current tab --------------------------------------

    override suspend fun siteMode(): String? {
        // Unlike setSiteMode, a crashed or missing tab gives null here rather than an error.
        val tab = currentTab()?.takeIf { !it.crashed } ?: return null
        return if (tab.devtools.isMobile(tab)) "mobile" else "desktop"
    }

    override suspend fun setSiteMode(mobile: Boolean): SiteModeResult? {
        val t = currentTab()
        val tab = when {
            t == null -> {
                // A null current tab may mean the current one crashed; report it if so.
                val crashed = crashedTab()
                if (crashed != null) throw WebTabCrashed(crashed)
                return null
            }
            t.crashed -> throw WebTabCrashed(t.id)
            pool?.isLocked(t.id) == true -> throw WebTabHandedOver(t.id)
            else -> t
        }
        val url = url(tab) ?: return null
        // Only http(s) pages get a site mode; any other URL returns null without touching
        // devtools.
        if (!url.startsWith("http")) return null
        val siteHost = WebUrlPolicy.host(url) ?: return null
        tab.devtools.setSiteMode(siteHost, mobile)
        // Reload so the page is served for the new mode, then let it settle.
        tab.load(url, 20_000L)
        // Checked again because the reload itself can crash the tab.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // Settles only after a finished load: it waits for 500 ms of quiet, but never more than 3
        // s in total.
        if (tab.lastLoadFinished) awaitQuiet(tab, quietMs = 500L, capMs = 3_000L)
        // The mode is read back from devtools rather than echoed from the argument.
        return SiteModeResult(host = siteHost, mobile = tab.devtools.isMobile(tab), loaded = tab.lastLoadFinished)
    }

    /**
     * The current tab whose network the `captures*` tools read. A crashed current tab, or a recorded crash
     * with no current tab, is reported; a locked tab is reported as handed over. Null ⟹ no live tab at all.
     */
    private fun netTab(): WebTab? {
        val crashed = crashedTab()
        // A recorded crash is reported only when there is no current tab; a live current tab takes
        // precedence.
        if (crashed != null && currentTab() == null) throw WebTabCrashed(crashed)
        val tab = currentTab() ?: return null
        if (tab.crashed) throw WebTabCrashed(tab.id)
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        return tab
    }

    override suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> {
        val tab = netTab() ?: return emptyList()
        // Null tracker ⟹ devtools are not available for this tab.
        val tracker = NetworkTracker.of(tab, clock) ?: throw DevtoolsUnavailable()
        return tracker.list(urlContains, method, sinceLastAction)
    }

    override suspend fun capture(id: String): CapturedResponse? {
        val tab = netTab() ?: return null
        val tracker = NetworkTracker.of(tab, clock) ?: throw DevtoolsUnavailable()
        return tracker.get(id)
    }

}
