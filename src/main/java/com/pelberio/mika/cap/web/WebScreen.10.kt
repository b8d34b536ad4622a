/*
 * Implements the web port over a supplier of the active tab and an optional tab pool. Each tab
 * action first checks that a usable tab exists, meaning it is not crashed and not locked in the
 * pool, then runs page scripts on it and turns their output into an ActionResult or PageText.
 * Clearing text goes through ready, focusField, a focus recheck, clear and a re-read that verifies
 * the result. An InputUncertain thrown anywhere on that path becomes UNCERTAIN.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Verification
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * currentTab is called afresh at each use, so the active tab may change between calls; with pool
 * null, lock checks are skipped.
 */
class WebScreen(
    internal val currentTab: () -> WebTab?,
    internal val pool: WebTabPool?,
) : WebPort {

    /**
     * The result of focusing a field: either a finished failure, or a target whose relocatedTo,
     * when non-null, marks a cross-origin move.
     */
    private sealed interface Focus {
        class Fail(val result: ActionResult) : Focus

        class Ok(val target: Target?) : Focus {
            val relocatedTo: String?
                get() = target?.relocatedTo
        }
    }

    /**
     * Carries no data; clearText maps it to UNCERTAIN.
     */
    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready

        class Tab(val tab: WebTab) : Ready
    }

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = try {
        clearField(ref, snapshotId)
    } catch (_: InputUncertain) {
        UNCERTAIN
    }

    private suspend fun clearField(ref: String?, snapshotId: String?): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        val f = focusField(tab, ref, snapshotId)
        val focus = when (f) {
            is Focus.Fail -> return f.result
            is Focus.Ok -> f
        }
        // Captured before clearing; a non-null value sets focusChanged and relocatedTo in the
        // result.
        val crossOrigin = focus.relocatedTo
        val script = script(tab)
        // 非可编辑字段:无 ref 时报 "no_focus",有 ref 时报 "not_editable"。
        val focused = script.fieldValue(null)
        if (focused is FieldValue.NotAField) return ActionResult.Failed(
            if (ref == null) "no_focus" else "not_editable",
        )
        val target = focus.target
        // Rechecked after reading the value and before clearing, so if focus has moved the method
        // fails without clearing anything.
        if (!stillFocused(tab, target)) return ActionResult.Failed("focus_moved")
        clear(tab)
        // 清后重读字段值核验:可证空=MATCH。
        val after = script(tab).fieldValue(null)
        val verification = when (after) {
            is FieldValue.Text -> if (collapse(after.value).isEmpty()) Verification.MATCH else Verification.MISMATCH
            is FieldValue.Password -> if (after.length == 0) Verification.MATCH else Verification.MISMATCH
            FieldValue.NotAField -> Verification.UNKNOWN
        }
        return ActionResult.Ok(
            corrected = focused is FieldValue.Password,
            focusChanged = crossOrigin != null,
            relocatedTo = crossOrigin,
            verification = verification,
        )
    }

    // 网页无 App,不支持打开。
    override suspend fun openApp(packageName: String?, cold: Boolean): ActionResult =
        throw UnsupportedOperationException("the web surface cannot open apps")

    // 网页无 App,不支持列举。
    override suspend fun listApps(): List<Pair<String, String>> =
        throw UnsupportedOperationException("the web surface has no apps")

    // 读取激活 tab 的页面:页面脚本返回 JSON,缺失或类型不符的字段按空处理。
    override suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): PageText {
        // A crashed tab is reported only when no tab is active; otherwise the active tab's own
        // crashed flag decides.
        crashedTab()?.takeIf { currentTab() == null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return PageText("", "", "", emptyList(), emptyList(), false, null)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // 已交接(锁定)的 tab 拒读。
        pool?.let { if (it.isLocked(tab.id)) throw WebTabHandedOver(tab.id) }
        dialogGuard(tab)
        val raw = script(tab).readPage(maxChars, offset, scrollLazy)
        // Rechecked because the tab may crash while the script runs.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A parse error or a non-object result leaves obj null, so every field below falls back to
        // "", false or null.
        val obj = runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        fun str(key: String) = (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
        // Entries that are not objects or lack a url are dropped; a missing text or alt becomes
        // "".
        fun pairs(key: String, second: String) = (obj?.get(key) as? JsonArray ?: emptyList()).mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            (o[second] as? JsonPrimitive)?.content.orEmpty() to ((o["url"] as? JsonPrimitive)?.content ?: return@mapNotNull null)
        }
        // An empty or missing url falls back to the tab's url, then to "".
        val page = str("url").ifEmpty { url(tab).orEmpty() }
        return PageText(
            url = page,
            title = str("title"),
            text = str("text"),
            links = pairs("links", "text"),
            images = pairs("images", "alt"),
            truncated = (obj?.get("truncated") as? JsonPrimitive)?.booleanOrNull == true,
            nextOffset = (obj?.get("nextOffset") as? JsonPrimitive)?.intOrNull,
        )
    }

    /**
     * With a url, the request goes to the background reader before any check on the active tab, so
     * a crashed or locked active tab does not block it.
     */
    @Throws(WebTabCrashed::class, WebTabHandedOver::class)
    override suspend fun read(req: PageRead): PageText {
        // 有 url → 在后台 tab 中读取;无 url → 读激活 tab。
        req.url?.let { return readInBackground(req, it) }
        // 有崩溃的 tab 且当前无激活 tab 时拒读。
        crashedTab()?.takeIf { currentTab() == null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return PageText("", "", "", emptyList(), emptyList(), false, null)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // 已交接(锁定)的 tab 拒读。
        pool?.let { if (it.isLocked(tab.id)) throw WebTabHandedOver(tab.id) }
        dialogGuard(tab)
        // The checks above match readPage, but digestTab builds the page from the whole request.
        return digestTab(tab, req)
    }
}
