/*
 * Implements WebPort for the current web tab: it classifies what the page shows, waits for the
 * page to go quiet, and waits for the page to change. checkScreen waits via awaitQuiet, reads a
 * snapshot and script facts, folds them into ScreenFacts and passes them through
 * WebBarrier.classify. A missing or crashed tab short-circuits each public method. Work on tab
 * views is switched to Dispatchers.Main.
 */
package com.pelberio.mika.cap.web

import android.graphics.Bitmap
import com.pelberio.mika.core.cap.web.WebBarrier
import com.pelberio.mika.core.cap.web.WebFacts
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenDiagnosis
import com.pelberio.mika.core.uistate.ScreenFacts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * currentTab is read again on every call, so each method acts on whichever tab is current at that
 * moment; clock supplies milliseconds for deadlines; a null pool makes borrowed always false.
 */
internal class WebScreen(
    private val currentTab: () -> WebTab?,
    private val clock: () -> Long,
    private val pool: WebTabPool?,
) : WebPort {

    // ---------- 截帧 ----------

    private fun borrowed(tab: WebTab): Boolean = pool?.isExternal(tab.id) == true

    /** 在主线程截取标签页当前画面。 */
    private suspend fun viewFrame(tab: WebTab): Bitmap =
        withContext(Dispatchers.Main) { captureFrame(tab) }

    /**
     * 把页面缩放退回初始档。最多跳 12 档，每跳一档后让出一拍再回查。
     */
    private suspend fun unzoom(tab: WebTab) {
        // 本来就在初始档时直接返回，不进下面的退缩放循环
        if (!pinched(tab)) return
        // Worst case is 12 steps of 120 ms each, plus up to 480 ms for each pinched check.
        repeat(12) {
            val more = withContext(Dispatchers.Main) { unzoomMore(tab) }
            delay(120)
            if (!more) return
            // 已回到初始档即停
            if (!pinched(tab)) return
        }
    }

    /**
     * The raw result may come back JSON-quoted, so the quotes are trimmed before comparing with
     * "1"; a null from the timeout also yields false.
     */
    private suspend fun pinched(tab: WebTab): Boolean =
        // 超时降级为「没缩放」
        withTimeoutOrNull(480) { pinchedRaw(tab) }?.trim('"') == "1"


    // ---------- 页面事实 ----------

    override suspend fun checkScreen(): ScreenCheck {
        // No tab or a crashed tab is classified from empty facts with contentAvailable set to
        // false.
        val tab = currentTab()?.takeUnless { it.crashed }
            ?: return ScreenDiagnosis.classify(ScreenFacts(null, false, 0, false, emptyList(), emptyList(), false))
        // A page that is not quiet within 3 s is still checked, but it is reported as unstable.
        val quiet = awaitQuiet(tab, quietMs = 500, capMs = 3_000)
        val snap = read(tab, null, "w${tab.id}-check").snapshot
        // While a dialog is open the page script is skipped, and no password field or frames are
        // assumed.
        val facts = if (tab.dialogs.current != null) PageFacts(passwordField = false, frameUrls = emptyList())
            else script(tab).facts()
        val screen = ScreenFacts(
            packageName = snap.packageName,
            contentAvailable = true,
            meaningfulCount = snap.elements.count { it.meaningful },
            unstable = !quiet,
            windowTitles = emptyList(),
            contentDescriptions = snap.elements.map { it.name }.filter { it.isNotBlank() },
            passwordField = facts.passwordField,
        )
        return WebBarrier.classify(
            WebFacts(
                screen = screen,
                httpErrorStatus = tab.httpErrorStatus,
                childFrameUrls = facts.frameUrls,
                expectedHost = snap.packageName,
            ),
        )
    }

    // ---------- 等待 ----------

    override suspend fun waitStable(timeoutMs: Long): Boolean {
        val tab = currentTab() ?: return true
        // 已崩溃的页直接当作稳定
        if (tab.crashed) return true
        return awaitQuiet(tab, quietMs = 500, capMs = timeoutMs)
    }

    // 等页面变化：URL、加载态或 DOM 变更计数任一变动即返回 true，超时返回 false
    override suspend fun awaitChange(timeoutMs: Long): Boolean {
        // 崩溃或有弹框时退化为纯超时
        val tab = currentTab()?.takeUnless { it.crashed || it.dialogs.current != null }
            ?: run { delay(timeoutMs.coerceAtLeast(0)); return false }
        val js = script(tab)
        // For example, with clock 1000 and timeout 2000 the loop polls until 3000, about 20 rounds
        // of 100 ms.
        val deadline = clock() + timeoutMs
        val startMut = js.mutationCount()
        // URL+加载态：任一信号动即返回
        val start = url(tab) to tab.loading
        while (clock() < deadline) {
            delay(100)
            // A crash or a dialog that appears mid-wait counts as a change.
            if (tab.crashed || tab.dialogs.current != null) return true
            // Pair equality fires when either the URL or the loading flag differs.
            if ((url(tab) to tab.loading) != start) return true
            if (js.mutationCount() != startMut) return true
        }
        return false
    }
}
