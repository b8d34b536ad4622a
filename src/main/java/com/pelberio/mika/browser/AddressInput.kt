/*
 * Classifies address-bar text as a loadable URL or as a Bing search, and recovers the search term
 * from Bing result URLs built here. resolve trims the input, sends text with inner whitespace to
 * search, and passes scheme-prefixed text through unchanged. Otherwise it splits host and port via
 * authority and tests the host as localhost, IPv4, IPv6 or a domain. search and searchQuery share
 * SEARCH_PREFIX, so searchQuery reverses search.
 */
package com.pelberio.mika.browser

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * 浏览器地址栏输入判定。纯函数：只回答"该当作 URL 跳，还是当作搜索词送去 Bing"。
 * localhost / IPv4 / IPv6 / 域名（可带端口）判 URL，其余判搜索词。
 */
object AddressInput {

    /** Bing 搜索前缀；keyword 紧接其后，结果页 URL 为 [SEARCH_PREFIX]<URL 编码的 keyword>。*/
    const val SEARCH_PREFIX = "https://www.bing.com/search?q="

    private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")
    /**
     * Unicode letters and digits are allowed, and a label may not start or end with a hyphen.
     */
    private val LABEL = Regex("(?!-)[\\p{L}\\p{N}-]{1,63}(?<!-)")
    private val TLD = Regex("\\p{L}{2,63}|xn--[A-Za-z0-9-]{1,59}")
    private val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
    /**
     * A loose check: empty groups are allowed, so "[::1]" matches, and an optional %zone may
     * follow.
     */
    private val IPV6 = Regex("\\[[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}(%[0-9A-Za-z._~-]+)?]")
    private val PORT = Regex("\\d{1,5}")

    /**
     * [input] 是网址则返回**补全协议**后的可加载 URL；是搜索词则返回 [search] 生成的搜索 URL；空白则返回 `null`。
     */
    fun resolve(input: String): String? {
        val raw = input.trim()
        if (raw.isEmpty()) return null
        // A host can't contain spaces, so "kotlin flow" becomes a search.
        if (raw.any { it.isWhitespace() }) return search(raw)
        if (SCHEME.containsMatchIn(raw)) return raw          // 已带协议 → 直接用
        val (host, port) = authority(raw) ?: return search(raw)
        // "a.com:0" and "a.com:99999" both fall back to search.
        if (port != null && (!PORT.matches(port) || port.toInt() !in 1..65535)) return search(raw)
        val net = host.equals("localhost", ignoreCase = true) || IPV4.matches(host) || IPV6.matches(host)
        return when {
            net -> "http://$raw"                               // 本机 / IPv4 / IPv6 → http
            domain(host) -> "https://$raw"                     // 域名 → https
            else -> search(raw)
        }
    }

    /** Bing 搜索 URL（keyword URL 编码，跳转与识别共用同一前缀）。*/
    fun search(query: String): String = SEARCH_PREFIX + URLEncoder.encode(query.trim(), "UTF-8")

    /** 若 [url] 是本模块发出的 Bing 搜索结果页则还原其搜索词，否则 `null`（同 [SEARCH_PREFIX] 识别）。*/
    fun searchQuery(url: String): String? {
        if (!url.startsWith(SEARCH_PREFIX)) return null
        // Only the q value up to the first '&' or '#' is used; a decode failure or a blank term
        // gives null.
        return url.removePrefix(SEARCH_PREFIX).substringBefore('&').substringBefore('#')
            .let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** 拆出 (host, port?)：content = 首个 '/' '?' '#' 之前；处理 IPv6 方括号字面量；userinfo 一律不是网址。*/
    private fun authority(input: String): Pair<String, String?>? {
        val content = input.substringBefore('/').substringBefore('?').substringBefore('#')
        // An '@' means userinfo, which is always treated as non-URL.
        if (content.isEmpty() || content.contains('@')) return null
        if (content.startsWith("[")) {                          // IPv6 字面量 [::1] / [::1]:8080
            val close = content.indexOf(']')
            if (close < 0) return null
            val rest = content.substring(close + 1)
            if (rest.isNotEmpty() && !rest.startsWith(":")) return null
            // "[::1]:8080" gives ("[::1]", "8080"), and "[::1]" gives ("[::1]", null).
            return content.substring(0, close + 1) to rest.removePrefix(":").takeIf { it.isNotEmpty() }
        }
        // Unbracketed text with two or more colons, such as "::1", returns null and becomes a
        // search.
        val parts = content.split(':')
        return when (parts.size) {
            1 -> parts[0] to null
            2 -> parts[0] to parts[1]
            else -> null
        }
    }

    /** 域名 = 至少两段，每段匹配 [LABEL]，末段匹配 [TLD]。*/
    private fun domain(host: String): Boolean {
        val labels = host.split('.')
        // Single-label hosts fail here, and the TLD must be letters or an xn-- form.
        return labels.size >= 2 && labels.all { it.matches(LABEL) } && labels.last().matches(TLD)
    }
}
