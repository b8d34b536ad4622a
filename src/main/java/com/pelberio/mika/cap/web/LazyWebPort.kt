/*
 * Wraps a WebPort that is built on demand by a suspend factory, so a browser only starts when
 * something needs one. Only prepare, navigate and a read that names a URL go through built() and
 * can create the port. Every other call forwards to the port if it already exists, and otherwise
 * returns a neutral result: the EMPTY snapshot, a no_tab_open failure, an empty list, null or
 * false. Creation runs under a mutex and the result is cached in a volatile field, so concurrent
 * first callers share one instance and later calls read the field without locking. A failed
 * creation leaves the field null, so the next building call tries again.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.CapturedResponse
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.cap.web.EvalJs
import com.pelberio.mika.core.cap.web.KeepOpenResult
import com.pelberio.mika.core.cap.web.NavResult
import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.SiteModeResult
import com.pelberio.mika.core.cap.web.TabInfo
import com.pelberio.mika.core.cap.web.WaitKind
import com.pelberio.mika.core.cap.web.WaitOutcome
import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.visual.FrameGrid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Creates the wrapped web port lazily: it is only built when an action needs it.
 */
class LazyWebPort(private val create: suspend () -> WebPort) : WebPort {
    /**
     * Volatile so that the unlocked reads in the forwarding methods see a port published by
     * built(). It is assigned in one place and never reset to null.
     */
    @Volatile
    private var port: WebPort? = null
    /**
     * This coroutine Mutex is held across the suspending factory call, so a second caller waits
     * for the first creation instead of starting a second browser.
     */
    private val lock = Mutex()

    /**
     * True once a port has been built successfully. It stays true from then on.
     */
    val created: Boolean get() = port != null

    private suspend fun built(): WebPort {
        // The field is checked again under the lock, so a caller that waited behind a successful
        // creation gets the same instance back.
        lock.withLock {
            port?.let { return it }
            // Cancellation is rethrown unchanged so coroutine cancellation still propagates. Any
            // other Exception is wrapped as WebTabCrashed with the original kept as its cause, and
            // prepare() turns that into false. Throwables that are not Exceptions pass through
            // uncaught.
            val next = try {
                create()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw WebTabCrashed("browser").apply { initCause(e) }
            }
            // The field is assigned only after create() returns, so a throwing factory leaves it
            // null.
            port = next
            return next
        }
    }

    /** Builds the port up front; returns false if creating it failed. */
    suspend fun prepare(): Boolean {
        // Only WebTabCrashed becomes false here. Cancellation and non-Exception throwables still
        // escape.
        return try {
            built()
            true
        } catch (_: WebTabCrashed) {
            false
        }
    }

    /**
     * Observing calls never create the browser. With no port they return the EMPTY snapshot.
     */
    override suspend fun snapshot(): ScreenSnapshot = port?.snapshot() ?: EMPTY

    override suspend fun peek(): ScreenSnapshot = port?.peek() ?: EMPTY

    override suspend fun screenshotPng(): ByteArray = port?.screenshotPng() ?: ByteArray(0)

    /**
     * Navigation is one of the calls that builds the port, because it needs a page to load into.
     */
    override suspend fun navigate(url: String, newTab: Boolean): NavResult = built().navigate(url, newTab)

    override suspend fun tapRef(ref: String, snapshotId: String): ActionResult =
        port?.tapRef(ref, snapshotId) ?: NO_TAB

    override suspend fun tapXY(x: Int, y: Int): ActionResult = port?.tapXY(x, y) ?: NO_TAB

    override suspend fun doubleTapRef(ref: String, snapshotId: String): ActionResult =
        port?.doubleTapRef(ref, snapshotId) ?: NO_TAB

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult =
        port?.doubleTapXY(x, y) ?: NO_TAB

    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult =
        port?.typeText(ref, snapshotId, text) ?: NO_TAB

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult =
        port?.clearText(ref, snapshotId) ?: NO_TAB

    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult =
        port?.scroll(ref, snapshotId, down) ?: NO_TAB

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult =
        port?.swipe(x1, y1, x2, y2, durationMs) ?: NO_TAB

    override suspend fun back(): ActionResult = port?.back() ?: NO_TAB

    override suspend fun pressKey(keyCode: Int): ActionResult = port?.pressKey(keyCode) ?: NO_TAB

    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult =
        port?.openApp(packageName, cold) ?: NO_TAB

    /**
     * With no page open there is nothing to settle, so this reports stable at once.
     */
    override suspend fun waitStable(timeoutMs: Long): Boolean = port?.waitStable(timeoutMs) ?: true

    /**
     * With no port this defers to WebPort's own default awaitChange rather than returning a fixed
     * value.
     */
    override suspend fun awaitChange(timeoutMs: Long): Boolean =
        port?.awaitChange(timeoutMs) ?: super.awaitChange(timeoutMs)

    override suspend fun listApps(): List<Pair<String, String>> = port?.listApps() ?: emptyList()

    override suspend fun checkScreen(): ScreenCheck? = port?.checkScreen()

    override suspend fun isProtected(): Boolean = port?.isProtected() ?: false

    override suspend fun frameGrid(): FrameGrid? = port?.frameGrid()

    override suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): PageText =
        port?.readPage(maxChars, offset, scrollLazy)
            ?: PageText("", "", "", emptyList(), emptyList(), false, null)

    override suspend fun read(req: PageRead): PageText {
        // A read with no URL targets the current page, so it does not create a browser and returns
        // an empty PageText when none exists. A read with a URL builds the port so that URL can be
        // loaded.
        return if (req.url == null) {
            port?.read(req) ?: PageText("", "", "", emptyList(), emptyList(), false, null)
        } else {
            built().read(req)
        }
    }

    override suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject?): EvalJs {
        // The failure reuses the same code as NO_TAB, so callers can treat a missing page the same
        // way across actions and scripts.
        return port?.evaluate(script, timeoutMs, args)
            ?: EvalJs.Failed(NO_TAB_CODE, "No web page is open.")
    }

    override suspend fun tabs(): List<TabInfo> = port?.tabs() ?: emptyList()

    override suspend fun switchTab(tabId: String): TabInfo? = port?.switchTab(tabId)

    override suspend fun closeTab(tabId: String): Boolean = port?.closeTab(tabId) ?: false

    override suspend fun downloads(): List<DownloadInfo> =
        port?.downloads() ?: emptyList()

    override suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult =
        port?.upload(ref, snapshotId, paths) ?: NO_TAB

    override suspend fun historyBack(): ActionResult = port?.historyBack() ?: NO_TAB

    override suspend fun setSiteMode(mobile: Boolean): SiteModeResult? = port?.setSiteMode(mobile)

    override suspend fun siteMode(): String? = port?.siteMode()

    override suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult? =
        port?.keepOpen(keep, reason)

    override suspend fun idleScroll(fraction: Double): Boolean = port?.idleScroll(fraction) ?: false

    override suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun =
        port?.runScript(code, timeoutMs, bridge)
            ?: ScriptRun.Failed(NO_TAB_CODE, "No web page is open.")

    override suspend fun hover(at: WebPoint): ActionResult = port?.hover(at) ?: NO_TAB

    override suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult =
        port?.drag(from, to, steps) ?: NO_TAB

    override suspend fun selectOption(ref: String, snapshotId: String, option: String): ActionResult =
        port?.selectOption(ref, snapshotId, option) ?: NO_TAB

    override suspend fun pressCombo(combo: KeyCombo): ActionResult =
        port?.pressCombo(combo) ?: NO_TAB

    override suspend fun answerDialog(accept: Boolean, text: String?): ActionResult =
        port?.answerDialog(accept, text) ?: NO_TAB

    override suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> =
        port?.captures(urlContains, method, sinceLastAction) ?: emptyList()

    override suspend fun capture(id: String): CapturedResponse? = port?.capture(id)

    override suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome =
        port?.waitFor(kind, value, timeoutMs)
            ?: WaitOutcome(met = kind == WaitKind.TEXT_ABSENT, waitedMs = 0L, url = null)

    private companion object {
        const val NO_TAB_CODE = "no_tab_open"
        const val UNAVAILABLE = "browser"
        // This shared failure is returned by every action method while no port exists.
        val NO_TAB = ActionResult.Failed(NO_TAB_CODE)
        // The snapshot returned when no port exists: no elements, no size, and the same fixed id
        // on every call.
        val EMPTY = ScreenSnapshot(
            snapshotId = "w-none-empty",
            packageName = null,
            elements = emptyList(),
            width = 0,
            height = 0,
        )
    }
}
