package com.pelberio.mika.cap.web

import android.content.Context
import android.util.Log
import androidx.webkit.WebViewAssetLoader
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import com.pelberio.mika.takeover.HandoverActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A task's web stack: its host, the pooled WebTabs, the workspace files and
 * the screen, all torn down together by [close].
 */
class WebStack private constructor(
    private val context: Context,
    val taskId: String,
    val host: WebHost,
    val pool: WebTabPool,
    workspace: Workspace?,
    private val keeper: PageKeeper?,
) {
    /** One scope for page transfers, owned by the stack and cancelled in
     *  [close] after files closes. */
    private val transfers = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The task's workspace files; null when the session has none. Built on
     *  this stack's scope and closed with it. */
    val files: WebFiles? = workspace?.let {
        val downloads = WebDownloads(
            it.dir, it.gate, it.tree, NetProxy.shared.client(),
            { url -> WebTab.cookieManager().getCookie(url) }, transfers,
        )
        WebFiles(context, it.dir, downloads, it.gate, transfers)
    }

    val screen =
        WebScreen(pool, taskId, host, { System.currentTimeMillis() }, files, keeper?.let { k -> { k.page.value } })

    init {
        // Downloads are routed to the workspace files: http(s), data: and
        // blob:; anything else is ignored.
        val f = files
        // With no workspace files no handler is installed.
        if (f != null) {
            pool.downloadHandler = { tab, url, ua, cd, mime ->
                // The page is asked for a download name before each start.
                val pageName = suspend { screen.downloadName(tab, url) }
                when {
                    url.startsWith("http://", ignoreCase = true) ||
                        url.startsWith("https://", ignoreCase = true) -> {
                        // The page may read the bytes itself only when the
                        // download shares the page's origin.
                        val ownPage = tab.view.url
                        // Null when the origins differ, so a cross-origin download never reads the
                        // page's bytes.
                        val readBlob: (suspend (Long) -> Pair<ByteArray, String?>?)? =
                            if (sameOrigin(url, ownPage)) {
                                { budget ->
                                    (screen.readBlob(tab, url, budget) as? PageScript.Blob.Ok)
                                        ?.let { it.bytes to it.mime }
                                }
                            } else null
                        f.downloads.withPageName(pageName) { alt ->
                            f.downloads.start(url, ua, cd, mime, ownPage, alt, readBlob)
                        }
                    }
                    // A blob: address can only be read through the page, so a refused read ends
                    // the download with BlobRefused.
                    url.startsWith("blob:", ignoreCase = true) -> {
                        val r = f.downloads
                        r.withPageName(pageName) { alt ->
                            r.startFrom(url, cd, mime, alt) { budget ->
                                when (val b = screen.readBlob(tab, url, budget)) {
                                    is PageScript.Blob.Ok -> b.bytes to b.mime
                                    is PageScript.Blob.Failed -> throw WebDownloads.BlobRefused(b.error)
                                }
                            }
                        }
                    }
                    url.startsWith("data:", ignoreCase = true) ->
                        f.downloads.withPageName(pageName) { alt -> f.downloads.dataUrl(url, cd, alt) }
                    else -> Log.i(TAG, "download with an unsupported address ignored")
                }
            }
        }
    }

    /** (scheme, host, port) of [url], or null when it does not parse. */
    private fun originOf(url: String?): String? =
        url?.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}" }

    private fun sameOrigin(a: String?, b: String?): Boolean {
        val oa = originOf(a) ?: return false
        return oa == originOf(b)
    }

    /** The tab currently handed to the user, if any. */
    @Volatile
    private var handedTab: WebTab? = null

    /** Supplies the origin a kept page is stored under when the stack closes. */
    @Volatile
    var keepOrigin: (() -> KeptOrigin?)? = null

    /** Whether this task has a current tab. */
    val hasVisibleTab: Boolean get() = pool.current(taskId) != null

    /** Counts what the user did on a borrowed tab; read when that tab comes
     *  back from takeover. */
    @Volatile
    var borrowedTouches: ((WebTab) -> Int)? = null

    /** Whether the current tab is a borrowed one. */
    val onBorrowedTab: Boolean get() = pool.current(taskId)?.let { pool.isExternal(it.id) } == true

    /** Opens [tab] as the active page without taking ownership. */
    fun borrow(tab: WebTab): Boolean = pool.attachExternal(taskId, tab).also { ok ->
        if (ok) Log.i(TAG, "task $taskId borrowed tab ${tab.id}")
    }

    /** Detaches a borrowed [tab] from this task. */
    fun giveBack(tab: WebTab) {
        if (pool.detachExternal(tab.id)) {
            Log.i(TAG, "task $taskId returned tab ${tab.id}")
        }
    }

    /** Returns [prev] and borrows [next] when [prev] was current or nothing
     *  is current afterwards. */
    fun swapBorrowed(prev: WebTab, next: WebTab) {
        // Read before giveBack, which may clear the current tab.
        val wasActive = pool.current(taskId) === prev
        giveBack(prev)
        // When prev was not current and another tab still is, next is not borrowed.
        if (wasActive || pool.current(taskId) == null) borrow(next)
    }

    /** Moves a borrowed [tab] into this task's pool, mounting it when it was
     *  the current tab. */
    fun adopt(tab: WebTab): Boolean {
        // Captured before giveBack, which detaches the tab and may change what is current.
        val wasCurrent = pool.current(taskId) === tab
        // Detach first: the loan is released before the pool adopts the tab.
        giveBack(tab)
        return pool.adopt(taskId, tab, wasCurrent).also { ok ->
            if (ok) Log.i(TAG, "task $taskId adopted tab ${tab.id}")
        }
    }

    val handedOver: Boolean get() = handedTab != null

    /** Hands the current page to the user. A borrowed tab counts as shown
     *  while it is alive; any other goes through the handover screen. */
    fun showForTakeover(
        reason: String,
        message: String?,
        waitKey: Int,
        actions: (WebHandover.Action) -> Unit,
        currentKey: () -> Int,
    ): Boolean {
        val tab = pool.current(taskId) ?: return false
        pool.lock(tab.id)
        val shown = if (pool.isExternal(tab.id)) {
            // A borrowed tab skips the handover screen and counts as shown if not destroyed.
            !tab.destroyed
        } else {
            WebHandover.show(context, tab, host, reason, message, waitKey, taskId, actions, currentKey)
        }
        if (shown) handedTab = tab else pool.unlock(tab.id)
        // A shown challenge is recorded against the page's host.
        if (shown && reason in SiteRegistry.CHALLENGE_KINDS) {
            // startsWith("http") is case-sensitive and covers both http and https. Pages without a
            // parsable host record nothing.
            tab.view.url?.takeIf { it.startsWith("http") }?.let { WebUrlPolicy.host(it) }?.let { site ->
                WebSites.registry(context).challenged(site, reason)
            }
        }
        return shown
    }

    /**
     * Takes back the handed page. Returns the activity to report, or null
     * when nothing was handed over.
     */
    fun returnFromTakeover(loggedIn: Boolean): HandoverActivity? {
        val tab = handedTab ?: return null
        // Cleared first, so a second call, such as the one from close(), returns null.
        handedTab = null
        if (pool.isExternal(tab.id)) {
            pool.unlock(tab.id)
            if (loggedIn && !tab.destroyed) {
                LoginProbe.probe(tab) { host, state ->
                    if (state == LoginState.SignedIn) {
                        WebSites.registry(context).markLoggedIn(host)
                    }
                }
            }
            // A borrowed tab reports the user's touches and the page title.
            val touches = borrowedTouches?.invoke(tab) ?: 0
            return HandoverActivity(
                touches,
                tab.view.title?.takeIf { it.isNotBlank() },
            )
        }
        // For an owned tab, end() runs while the tab is still locked.
        val activity = WebHandover.end(loggedIn, WebSites.registry(context), tab)
        pool.unlock(tab.id)
        return activity
    }

    /**
     * Each stage is best-effort; later stages still run when one throws.
     */
    fun close() {
        // Takeover is returned first so the handed tab is unlocked before the pool closes; a
        // failure here still lets the rest of the teardown run.
        try {
            returnFromTakeover(loggedIn = false)
        } catch (e: Throwable) {
            Log.w(TAG, "takeover not returned cleanly", e)
        }
        // The kept page leaves the pool and may be handed to the keeper.
        val carried = try {
            // The kept page is taken out before pool.close(), which would otherwise destroy it
            // with the other tabs. With no keepMark, the id passed is null.
            pool.closeKeeping(taskId, screen.keepMark?.tabId)
        } catch (e: Throwable) {
            Log.w(TAG, "kept page not released", e)
            null
        }
        try {
            pool.close()
        } catch (e: Throwable) {}
        // The && skips handOff when nothing was carried, and a throwing handOff counts as not
        // moved.
        val moved = carried != null && try {
            handOff(carried)
        } catch (e: Throwable) {
            Log.w(TAG, "kept page not handed off", e)
            false
        }
        // A kept page that was not handed off dies with its task.
        if (carried != null && !moved) {
            try { carried.destroy() } catch (e: Throwable) {}
        }
        // The host stays open when the kept page was handed off.
        if (!moved) {
            // A handed-off page still renders in this host, so the host is closed only when
            // nothing was moved.
            try { host.close() } catch (e: Throwable) {}
        }
        try { files?.close() } catch (e: Throwable) {}
        // Cancelled after files.close() so files can finish closing while the scope is still live.
        transfers.cancel()
    }

    /** Hands [tab] to the page keeper under the current keep origin; false
     *  when either is missing or the keeper refuses it. */
    private fun handOff(tab: WebTab): Boolean {
        val kept = keeper ?: return false
        val origin = keepOrigin?.invoke() ?: return false
        return kept.keep(tab, host, origin) != null
    }

    /**
     * The per-turn workspace dir, its gate and the shared tree that
     * [WebFiles] needs.
     */
    class Workspace(
        val dir: File,
        val gate: WorkspaceFileGate,
        val tree: SandboxTree,
    )

    companion object {
        private const val TAG = "MikaWebStack"

        /**
         * Builds a stack: host WebView and pool. The host is closed when
         * construction fails.
         */
        fun create(
            context: Context,
            taskId: String,
            widthPx: Int,
            heightPx: Int,
            densityDpi: Int,
            assetLoaders: List<WebViewAssetLoader> = emptyList(),
            workspace: Workspace? = null,
            keeper: PageKeeper? = WebOwner.of(context).pageKeeper,
        ): WebStack {
            val host = WebHost(context, widthPx, heightPx, densityDpi)
            // Only Exception is caught: the host is closed and the failure rethrown. Other
            // Throwables leave the host open.
            return try {
                val registry = WebSites.registry(context)
                val pool = WebTabPool(context, host, assetLoaders = assetLoaders, registry = registry)
                // The stack keeps the application context, while the pool gets the caller's
                // context.
                WebStack(
                    context.applicationContext, taskId, host, pool, workspace,
                    keeper,
                )
            } catch (e: Exception) {
                host.close()
                throw e
            }
        }
    }
}
