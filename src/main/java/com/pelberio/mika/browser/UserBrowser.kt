package com.pelberio.mika.browser

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelberio.mika.cap.web.SiteRegistry
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.ui.PageFrame
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * The user's own browser: one page at a time, shown in whichever browser screen was started last,
 * with its favorites, recent pages and site icons. Called on the main thread.
 */
class UserBrowser private constructor(private val context: Context) {

    private val devtools = WebDevtools.of(context)
    private val dir = File(context.filesDir, "browser")

    val sites: SiteRegistry = WebSites.registry(context)
    val recent = RecentPages(File(dir, "recent.json"))
    val favorites = BrowserFavorites(dir)
    val looks = SiteLooks(File(dir, "icons"))
    val loans = PageLoans<WebTab>()

    private val _page = MutableStateFlow<BrowserPage?>(null)
    val page: StateFlow<BrowserPage?> = _page.asStateFlow()
    private val _dialog = MutableStateFlow<PageDialog?>(null)
    val dialog: StateFlow<PageDialog?> = _dialog.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val hosts = PageHosts<PageFrame, Context>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The page's context follows the screen it is shown in, so its popups open on that Activity. */
    private val viewContext = MutableContextWrapper(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private var tab: WebTab? = null
    private var watch: Job? = null
    /** The site being signed in to for Mika (opened from a favorite not yet signed in). */
    private var loginFor: String? = null
    private var recorded: Pair<String, String>? = null
    /** The page asked for, until it has loaded. */
    private var pending: String? = null
    private val iconsSaved = HashSet<String>()

    fun noticeShown() { _notice.value = null }

    fun newHost(context: Context): PageHosts.Host<PageFrame, Context> = PageHosts.Host(context)

    fun openHost(host: PageHosts.Host<PageFrame, Context>) { hosts.open(host); attach() }

    fun hostStarted(host: PageHosts.Host<PageFrame, Context>) { hosts.started(host); attach() }

    fun setContainer(host: PageHosts.Host<PageFrame, Context>, frame: PageFrame?) { hosts.setContainer(host, frame); attach() }

    /** A screen went away; when it was the last and not just being recreated, the page closes. */
    fun closeHost(host: PageHosts.Host<PageFrame, Context>, changingConfigurations: Boolean) {
        if (hosts.close(host) && !changingConfigurations) closePage() else attach()
    }

    /** Opens what was typed in the address box: a web address, or a search for the words. */
    fun submit(raw: String): String? = AddressInput.resolve(raw)?.let(::open)

    /** Opens [url]; returns a notice to show when the page cannot open. */
    fun open(url: String): String? {
        loginFor = null
        return load(url)
    }

    /** Opens a favorite; one not signed in yet opens to sign in for Mika. */
    fun openFavorite(site: FavoriteSite): String? {
        loginFor = site.host.takeIf { BrowserIdentity.loginFlow(site) }
        return load("https://${site.host}")
    }

    /** The user finished signing in to the site for Mika. */
    fun confirmLogin() {
        val host = loginFor ?: _page.value?.url?.let(WebUrlPolicy::host) ?: return
        sites.markLoggedIn(host)
        loginFor = null
        publish()
    }

    fun back() { tab?.view?.takeIf { it.canGoBack() }?.goBack() }

    fun forward() { tab?.view?.takeIf { it.canGoForward() }?.goForward() }

    fun reload() { tab?.view?.reload() }

    fun stop() { tab?.view?.stopLoading() }

    /** Back to the start page. */
    fun home() = closePage()

    /** The system back: a page back when there is one, else the page closes. */
    fun systemBack() {
        val view = tab?.view ?: return
        if (view.canGoBack()) view.goBack() else closePage()
    }

    /** Closes the page; a page lent to a task is left to that task. */
    fun closePage() {
        val t = tab ?: return
        tab = null
        watch?.cancel()
        loginFor = null
        recorded = null
        pending = null
        _page.value = null
        _dialog.value = null
        (t.view.parent as? ViewGroup)?.removeView(t.view)
        if (!loans.closing(t)) {
            t.dialogs.answer(false, null)
            devtools.release(t)
            t.destroy()
        }
    }

    /** Shows the current site as its desktop ([desktop]) or mobile version from now on. */
    fun setDesktop(desktop: Boolean) {
        val host = _page.value?.url?.let(WebUrlPolicy::host) ?: return
        val hosts = prefs.getStringSet(DESKTOP_HOSTS, emptySet()).orEmpty()
        prefs.edit().putStringSet(DESKTOP_HOSTS, if (desktop) hosts + host else hosts - host).apply()
        reload()
    }

    fun answerDialog(ok: Boolean, text: String?) {
        tab?.dialogs?.answer(ok, text)
        _dialog.value = null
    }

    /** Reads the page's selected text; null when nothing is selected. */
    fun readSelection(cb: (String?) -> Unit) {
        val view = tab?.view ?: return cb(null)
        view.evaluateJavascript(SELECTION_JS) { json ->
            val text = runCatching { (Json.parseToJsonElement(json) as? JsonPrimitive)?.content }.getOrNull()
            cb(text?.takeIf { it.isNotBlank() })
        }
    }

    /** The page in view, to attach to a question. */
    fun pageInfo(): AttachedPage.Page? = _page.value?.let { AttachedPage.Page(it.url, it.title) }

    /** The page may be lent to the task started from conversation [conversationId]. */
    fun lend(conversationId: String) = loans.offer(conversationId)

    fun userTouched() { tab?.let(loans::touched) }

    /** A run of [conversationId] takes the page offered to it by [lend]; null when none was offered or no page is open. */
    fun claim(conversationId: String, runKey: String): PageLoans.Loan<WebTab>? = loans.claim(conversationId, runKey, tab)

    private fun load(url: String): String? {
        val t = tab ?: runCatching { newTab() }.getOrElse { return it.message }
        pending = url
        scope.launch {
            t.load(url, LOAD_WAIT_MS)
            if (pending == url) pending = null
        }
        publish()
        return null
    }

    private fun newTab(): WebTab {
        val t = WebTab(viewContext, TAB_ID, devtools, onVisit = sites::visited)
        devtools.prepare(t, context)
        devtools.setHandOperated(t)
        devtools.setModePolicy(t) { host ->
            val signingIn = loginFor?.let { BrowserFavorites.siteKey(it) == BrowserFavorites.siteKey(host) } == true
            val desktop = host in prefs.getStringSet(DESKTOP_HOSTS, emptySet()).orEmpty()
            BrowserIdentity.mobile(signingIn, devtools.agentWantsMobile(host), desktop)
        }
        tab = t
        attach()
        watch = scope.launch {
            while (isActive) {
                publish()
                delay(POLL_MS)
            }
        }
        return t
    }

    /** Puts the page into the frame of the screen started last. */
    private fun attach() {
        val view = tab?.view ?: return
        val target = hosts.target()
        val frame = target?.container
        viewContext.baseContext = target?.activity ?: context
        if (view.parent === frame) return
        (view.parent as? ViewGroup)?.removeView(view)
        frame?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** Reads the page's state into [page] and [dialog], and notes a finished page in the recent pages and its icon. */
    private fun publish() {
        val t = tab ?: return
        val view = t.view
        // Until the asked-for page starts, the view still holds the one before it.
        val starting = pending != null && !t.loading
        val url = pending?.takeIf { starting } ?: view.url ?: pending ?: return
        val title = if (starting) "" else view.title.orEmpty()
        val loading = pending != null || t.loading
        _page.value = BrowserPage(
            url = url,
            title = title,
            progress = if (starting) 0 else view.progress,
            loading = loading,
            canBack = view.canGoBack(),
            canForward = view.canGoForward(),
            desktop = !devtools.isMobile(t),
            loginFor = loginFor,
        )
        _dialog.value = t.dialogs.current
        if (loading || !url.startsWith("http")) return
        if (recorded != url to title) {
            recorded = url to title
            recent.add(url, title)
        }
        val host = WebUrlPolicy.host(url) ?: return
        val icon = view.favicon
        if (icon != null && iconsSaved.add(host)) looks.saveIcon(host, icon)
    }

    companion object {
        private const val TAB_ID = "user"
        private const val PREFS = "browser"
        private const val DESKTOP_HOSTS = "desktop_hosts"
        private const val LOAD_WAIT_MS = 20_000L
        private const val POLL_MS = 250L
        private const val SELECTION_JS = "(function(){return String(window.getSelection()||'')})()"

        @Volatile private var instance: UserBrowser? = null

        fun of(context: Context): UserBrowser = instance ?: synchronized(this) {
            instance ?: UserBrowser(context.applicationContext).also { instance = it }
        }

        /** The browser, when one was made. */
        fun existing(): UserBrowser? = instance
    }
}
