/*
 * Implements WebPort on top of a WebHost by reading a tab's page as sliced text. digestTab may
 * wait for the content to settle and start a lazy session through the tab's script, then takes a
 * digest. It parses and renders that digest, classifies any barrier, and returns one window of the
 * rendered text with an offset for the next read. Once a lazy token is obtained, the finally block
 * ends it.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageDigest
import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.SettlePolicy
import com.pelberio.mika.core.cap.web.WebBarrier
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebUrlPolicy

class WebScreen(internal val host: WebHost) : WebPort {

    /** 稳定探测: 按 tab 的页面指纹轮询,直到内容稳定或超过 [capMs]。 */
    private suspend fun contentStable(tab: WebTab, capMs: Long): Boolean =
        SettlePolicy.contentStable(clock, { fingerprint(tab) }, 250L, 2, 6, capMs)

    /**
     * Wall-clock milliseconds passed to SettlePolicy to time the stability polling.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    /** 把 tab 当前页面的摘要渲染成文本,按 [PageRead.offset]/maxChars 截取一段投成 PageText。懒加载页先等内容稳定。 */
    private suspend fun digestTab(tab: WebTab, req: PageRead): PageText {
        val kt = script(tab)
        var token: String? = null
        try {
            // Lazy loading starts only on the first slice (offset 0), so later slices read the
            // already expanded page without starting it again.
            if (req.lazy && req.offset == 0) {
                contentStable(tab, 4000)
                token = kt.startLazy()
            }
            // A second settle wait gives content triggered by startLazy time to appear, and is
            // skipped when no token came back.
            if (token != null) contentStable(tab, 2500)
            val data = kt.digest()
            // Checked after the digest, so a crashed tab raises WebTabCrashed instead of returning
            // its data.
            if (tab.crashed) throw WebTabCrashed(tab.id)
            // A null digest yields an empty, non-truncated page that carries the tab's own URL and
            // title.
            if (data == null) {
                return PageText(
                    url = url(tab).orEmpty(),
                    title = title(tab),
                    text = "",
                    links = emptyList(),
                    images = emptyList(),
                    truncated = false,
                    nextOffset = null,
                )
            }
            val d = PageDigest.parse(data)
            val rendered = PageDigest.render(d, req.unfold)
            val status = tab.httpErrorStatus
            // The digest's URL is preferred, and the tab URL is used only when the digest reports
            // an empty one.
            val pageUrl = d.url.ifEmpty { url(tab).orEmpty() }
            val barrier = WebBarrier.classify(PageDigest.barrierFacts(d, status, WebUrlPolicy.host(pageUrl)))
            // slice = text[offset, offset+maxChars], next = end<size。
            // 越界 offset 钳回 [0,size]。
            val off = req.offset.coerceIn(0, rendered.text.length)
            // With text length 10000, offset 0 and maxChars 4000, end is 4000 and nextOffset is
            // 4000. With offset 8000, end is 10000, truncated is false and nextOffset is null.
            val end = minOf(rendered.text.length, off + req.maxChars)
            return PageText(
                url = pageUrl,
                title = d.title,
                text = rendered.text.substring(off, end),
                links = rendered.links,
                images = d.images,
                truncated = end < rendered.text.length,
                nextOffset = if (end < rendered.text.length) end else null,
                quality = PageDigest.quality(d, rendered, barrier, status),
            )
        } finally {
            // Runs on every exit path, including WebTabCrashed, so a lazy session that was started
            // is ended.
            if (token != null) kt.endLazy(token)
        }
    }
}
