package com.pelberio.mika.cap.web

import android.content.Context
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.atomic.AtomicInteger

/**
 * The agent's tabs, per task: the ones it opened (owned, destroyed on close) and the user's pages
 * lent to it (external, never destroyed here). Call from the main thread.
 */
class WebTabPool(
    private val context: Context,
    private val host: WebHost,
    private val assetLoaders: List<WebViewAssetLoader> = emptyList(),
    private val registry: SiteRegistry? = null,
) {
    private class Entry(val tab: WebTab, val taskId: String, val external: Boolean)

    private val entries = LinkedHashMap<String, Entry>()
    private val currents = HashMap<String, String>()
    private val locked = HashSet<String>()
    private val ids = AtomicInteger(0)

    /** Where the tabs' downloads go: (tab, url, user agent, content disposition, mime). */
    @Volatile var downloadHandler: ((WebTab, String, String, String?, String?) -> Unit)? = null

    @Synchronized
    fun current(taskId: String): WebTab? = currents[taskId]?.let { entries[it]?.tab }

    /** The task's tabs, in the order they were opened. */
    @Synchronized
    fun tabs(taskId: String): List<WebTab> = entries.values.filter { it.taskId == taskId }.map { it.tab }

    @Synchronized
    fun isLocked(tabId: String): Boolean = tabId in locked

    @Synchronized
    fun isExternal(tabId: String): Boolean = entries[tabId]?.external == true

    @Synchronized
    fun lock(tabId: String) {
        locked += tabId
    }

    @Synchronized
    fun unlock(tabId: String) {
        locked -= tabId
    }

    /** The id of one of the task's tabs whose page crashed, or null. */
    @Synchronized
    fun crashedTab(taskId: String): String? = entries.values.firstOrNull { it.taskId == taskId && it.tab.crashed }?.tab?.id

    /** Opens a tab as the task's current one, loading [url] when given. */
    fun open(taskId: String, url: String?): WebTab {
        val tab = create(taskId)
        makeCurrent(taskId, tab)
        if (url != null) tab.view.loadUrl(url)
        return tab
    }

    /** Opens a tab in the background, leaving the current one as it is. */
    fun openTab(taskId: String): WebTab = create(taskId)

    /** Makes [tabId] the task's current tab; null when the task has no such tab. */
    @Synchronized
    fun switchTo(taskId: String, tabId: String): WebTab? {
        val entry = entries[tabId]?.takeIf { it.taskId == taskId } ?: return null
        makeCurrent(taskId, entry.tab)
        return entry.tab
    }

    fun closeTab(tab: WebTab) {
        val entry = synchronized(this) { entries.remove(tab.id) } ?: return
        release(entry)
    }

    /** Shows the user's [tab] as the task's current page without owning it. */
    @Synchronized
    fun attachExternal(taskId: String, tab: WebTab): Boolean {
        if (tab.destroyed || entries.containsKey(tab.id)) return false
        entries[tab.id] = Entry(tab, taskId, external = true)
        currents[taskId] = tab.id
        return true
    }

    /** Lets go of a lent tab; it stays alive for its owner. */
    fun detachExternal(tabId: String): Boolean {
        val entry = synchronized(this) { entries[tabId]?.takeIf { it.external }?.also { entries.remove(tabId) } } ?: return false
        release(entry)
        return true
    }

    /** Takes [tab] into the task's own tabs. */
    fun adopt(taskId: String, tab: WebTab, makeCurrent: Boolean): Boolean {
        synchronized(this) {
            if (tab.destroyed || entries.containsKey(tab.id)) return false
            entries[tab.id] = Entry(tab, taskId, external = false)
        }
        install(tab)
        if (makeCurrent) makeCurrent(taskId, tab) else mount(taskId, tab)
        return true
    }

    /** Closes the task's tabs except [keepTabId], which is taken off the host and handed back. */
    fun closeKeeping(taskId: String, keepTabId: String?): WebTab? {
        val kept = synchronized(this) { keepTabId?.let { entries[it]?.takeIf { e -> e.taskId == taskId && !e.external } } }
        if (kept != null) {
            synchronized(this) {
                entries.remove(kept.tab.id)
                locked -= kept.tab.id
            }
            host.remove(kept.tab.view)
        }
        closeAll(taskId)
        return kept?.tab
    }

    fun closeAll(taskId: String) {
        val gone = synchronized(this) {
            currents.remove(taskId)
            entries.values.filter { it.taskId == taskId }.onEach { entries.remove(it.tab.id) }
        }
        gone.forEach(::release)
    }

    fun close() {
        val gone = synchronized(this) {
            currents.clear()
            entries.values.toList().also { entries.clear() }
        }
        gone.forEach(::release)
    }

    private fun create(taskId: String): WebTab {
        val tab = WebTab(context, "t${ids.incrementAndGet()}", assetLoaders = assetLoaders, onVisit = { host -> registry?.visited(host) })
        synchronized(this) { entries[tab.id] = Entry(tab, taskId, external = false) }
        install(tab)
        tab.devtools.prepare(tab, context)
        mount(taskId, tab)
        return tab
    }

    /** Puts [tab] on the host behind the task's current tab. */
    private fun mount(taskId: String, tab: WebTab) {
        host.show(tab.view)
        current(taskId)?.let { host.show(it.view) }
    }

    private fun install(tab: WebTab) {
        tab.view.setDownloadListener { url, userAgent, disposition, mime, _ ->
            tab.markDownload()
            downloadHandler?.invoke(tab, url, userAgent, disposition, mime)
        }
    }

    @Synchronized
    private fun makeCurrent(taskId: String, tab: WebTab) {
        currents[taskId] = tab.id
        host.show(tab.view)
    }

    private fun release(entry: Entry) {
        synchronized(this) {
            locked -= entry.tab.id
            if (currents[entry.taskId] == entry.tab.id) currents.remove(entry.taskId)
        }
        host.remove(entry.tab.view)
        if (!entry.external) entry.tab.destroy()
    }
}
