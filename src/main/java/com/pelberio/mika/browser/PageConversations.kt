/*
 * Chooses which saved conversation a page should resume, and builds the page origin stored with a
 * new one. An exact page-key match beats any same-host match, and both take the most recently
 * updated candidate.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.PageOrigin
import com.pelberio.mika.core.cap.web.WebUrlPolicy

/**
 * 页与对话相认——纯映射，只吃对话摘要列表的数据。
 *
 * 相认分两档：**同页**（页键相同）压过同 host；同 host 只认 [SAME_SITE_MS] 以内更新过的。
 */
object PageConversations {
    /** 同 host 续接的时效。 */
    const val SAME_SITE_MS = 2L * 60 * 60 * 1000L

    /** 本页该续哪条对话：同页优先，其次是时效内同 host 最近的一条。 */
    fun pick(all: List<ConversationSummary>, url: String, now: Long): ConversationSummary? {
        val key = pageKey(url)
        val host = WebUrlPolicy.host(url)
        // Sorting newest first makes firstOrNull return the latest match. Dropping pageless
        // summaries keeps the later page!! reads off null.
        val candidates = all.filter { it.page != null }.sortedByDescending { it.updatedAt }
        // The host fallback needs updatedAt within SAME_SITE_MS (7,200,000 ms, two hours) of now.
        // A future updatedAt gives a negative gap and is excluded.
        return candidates.firstOrNull { pageKey(it.page!!.url) == key }
            ?: candidates.firstOrNull { host != null && it.page!!.host == host && now - it.updatedAt in 0..SAME_SITE_MS }
    }

    /** 由 url 与标题生成对话出处；非 http(s) 或取不到 host 时为 null。 */
    fun origin(url: String, title: String): PageOrigin? {
        // The prefix test ignores case and also admits https.
        val host = WebUrlPolicy.host(url)?.takeIf { url.startsWith("http", true) } ?: return null
        return PageOrigin(url = url, host = host, title = title.trim())
    }

    /** 页键：去掉片段与末尾的斜杠。 */
    fun pageKey(url: String): String = url.substringBefore('#').trimEnd('/')
}
