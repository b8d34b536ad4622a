/*
 * Declares the web-page capability that an engine exposes on top of screen control: navigation,
 * tabs, page reading, script evaluation, and DevTools-level input, waits and network captures.
 * Members without a body must be implemented by every engine. Members with a default body report
 * that the feature is unavailable in one of three ways: they return a Failed result with a code,
 * return null, or throw. The default read passes foreground requests to readPage, so an engine
 * that implements only readPage still serves read.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenPort
import kotlinx.serialization.json.JsonObject

/**
 * The web capability on top of [ScreenPort]. Members with a default body report
 * the feature as unavailable unless an engine overrides them.
 */
interface WebPort : ScreenPort {
    suspend fun navigate(url: String, newTab: Boolean): NavResult
    suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean = true): PageText
    suspend fun tabs(): List<TabInfo>
    @Throws(WebTabHandedOver::class)
    suspend fun switchTab(tabId: String): TabInfo?
    suspend fun closeTab(tabId: String): Boolean
    suspend fun historyBack(): ActionResult
    /** Reads the foreground page; a request for a background [PageRead.url] is not supported by default. */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun read(req: PageRead): PageText {
        // A non-null url asks for a background page, which this default cannot serve, so it throws
        // instead of silently reading the foreground page.
        if (req.url != null) throw UnsupportedOperationException("background reads are not available")
        // Forwards the fields unchanged; for example, maxChars 4000 and offset 8000 become
        // readPage(4000, 8000, req.lazy).
        return readPage(req.maxChars, req.offset, req.lazy)
    }

    suspend fun downloads(): List<DownloadInfo>

    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject? = null): EvalJs

    /**
     * The default reports unavailability as a Failed value carrying a code and a readable message,
     * rather than through the declared exceptions.
     */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge): ScriptRun =
        ScriptRun.Failed("devtools_unavailable",
            "Page scripts need the page's DevTools connection, which is not available here.")

    /**
     * A null return here means that no site mode is reported.
     */
    suspend fun siteMode(): String? = null
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun setSiteMode(mobile: Boolean): SiteModeResult? =
        throw UnsupportedOperationException("site mode is not available")

    // ── DevTools page primitives ────────────────────────────────

    suspend fun pressCombo(combo: KeyCombo): ActionResult = ActionResult.Failed("devtools_unavailable")
    suspend fun hover(at: WebPoint): ActionResult = ActionResult.Failed("devtools_unavailable")
    suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult = ActionResult.Failed("devtools_unavailable")
    /**
     * The default code is no_dialog, unlike the devtools_unavailable code of the neighbouring
     * defaults, so callers that branch on the code see a different reason.
     */
    suspend fun answerDialog(accept: Boolean, text: String?): ActionResult = ActionResult.Failed("no_dialog")
    suspend fun selectOption(ref: String, snapshotId: String, option: String): ActionResult =
        ActionResult.Failed("devtools_unavailable")
    /**
     * Has no default body, unlike the other page primitives, so every engine must implement it.
     */
    suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult

    /**
     * This default and those of captures and capture throw DevtoolsUnavailable instead of
     * returning a value, so callers must catch it.
     */
    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome = throw DevtoolsUnavailable()

    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> =
        throw DevtoolsUnavailable()

    @Throws(DevtoolsUnavailable::class, WebTabCrashed::class, WebTabHandedOver::class)
    suspend fun capture(id: String): CapturedResponse? = throw DevtoolsUnavailable()

    @Throws(WebTabCrashed::class, WebTabIsUsers::class)
    suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult? =
        throw UnsupportedOperationException("keeping a page open is not available")
}
