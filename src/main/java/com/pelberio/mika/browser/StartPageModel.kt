package com.pelberio.mika.browser

import com.pelberio.mika.R
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale
import java.text.SimpleDateFormat
import java.util.Date

/** What the browser's start page lists: its recent rows, the suggestions while typing, and their ages. */
object StartPageModel {

    /** Recent rows from [pages]: a search shows its words, a page its title over its site's name from [face]. */
    fun recentRows(pages: List<RecentPage>, face: (String) -> String): List<RecentItem> = pages.map { p ->
        val query = AddressInput.searchQuery(p.url)
        val host = WebUrlPolicy.host(p.url)
        if (query != null) RecentItem(query, "", p.url, host, search = true, openedAtMs = p.openedAtMs)
        else RecentItem(p.title.ifBlank { p.url }, host?.let(face) ?: p.url, p.url, host, search = false, openedAtMs = p.openedAtMs)
    }

    /** What typing [query] offers: the address it opens (when it is one), the search for it, then the matching recent rows. */
    fun suggestions(query: String, recent: List<RecentItem>): List<Suggestion> {
        val words = query.trim()
        if (words.isEmpty()) return emptyList()
        val out = mutableListOf<Suggestion>()
        val url = AddressInput.resolve(words)
        if (url != null && AddressInput.searchQuery(url) == null) out += Suggestion(words, url, url, WebUrlPolicy.host(url), search = false)
        out += Suggestion(words, "", AddressInput.search(words), null, search = true)
        recent.filter { it.title.contains(words, true) || it.url.contains(words, true) }
            .filter { r -> out.none { it.url == r.url } }
            .take(MAX_RECENT)
            .forEach { out += Suggestion(it.title, it.subtitle, it.url, it.host, it.search) }
        return out
    }

    /** How long ago [openedAtMs] was, seen at [now]: minutes, hours, yesterday, then the date. */
    fun relativeTime(openedAtMs: Long, now: Long): String {
        val minutes = ((now - openedAtMs) / 60_000).coerceAtLeast(0)
        return when {
            minutes < 1 -> tr(R.string.browser_time_now)
            minutes < 60 -> tr(R.string.browser_time_minutes, minutes)
            minutes < 24 * 60 -> tr(R.string.browser_time_hours, minutes / 60)
            minutes < 48 * 60 -> tr(R.string.drawer_yesterday)
            else -> SimpleDateFormat(tr(R.string.date_pattern_md_compact), uiLocale()).format(Date(openedAtMs))
        }
    }

    private const val MAX_RECENT = 5
}
