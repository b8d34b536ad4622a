package com.pelberio.mika.cap.web

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewDatabase

import com.pelberio.mika.core.cap.web.WebUrlPolicy

/**
 * 网站登出
 *
 * 按 host 主动清 cookie（写 `Max-Age=0` 覆盖）与 DOM storage，或清除全部网站数据。
 * cookie 清到 `/` 作用域。
 */
class WebLogin(
    private val cookies: CookieManager,
    private val storage: WebStorage,
    private val registry: SiteRegistry?,
) {

    /**
     * 登出 [host]：对该 host 及其逐级父域（至可注册域）的 https / http 作用域，
     * 把读到的每个 cookie 名以过期行覆写，删除对应 origin 的 DOM storage，并从 [SiteRegistry] 注销。
     *
     * 清到两层作用域：
     *  - 域级：`name=; Max-Age=0; Path=/; Domain=.domain`
     *  - host 级：`name=; Max-Age=0; Path=/`
     *
     * 返回按 https 作用域计的清除 cookie 数；host 无法解析时返回 0。
     */
    fun logout(host: String): Int {
        // Unparseable input returns 0 before any cookie, storage or registry change.
        val h = WebUrlPolicy.host("https://${host.trim()}") ?: return 0
        var expired = 0
        for (domain in domainsFor(h)) {
            for (scheme in listOf("https", "http")) {
                val send = "$scheme://$domain/"
                // 只取 cookie 名，不读值
                val names = cookieNames(cookies.getCookie(send))
                // 每个名写 host 级 + 域级两行过期 cookie
                for (n in names) for (b in expiryLines(n, domain)) cookies.setCookie(send, b)
                // An https request sees both secure and non-secure cookies, so counting only that
                // pass avoids counting one name twice.
                if (scheme == "https") expired += names.size  // 只按 https 计一份
                storage.deleteOrigin("$scheme://$domain")
            }
            // The domain list stops at the registrable domain, so the www origin of that domain is
            // deleted separately.
            storage.deleteOrigin("https://www.$domain")
        }
        cookies.flush()
        registry?.remove(h)
        return expired
    }

    /**
     * 清全部 cookie + 全部 DOM 存储 + [views] 的 HTTP 缓存 + [database] 里的 Basic Auth 凭据
     * + 登记表。单个 WebView 或数据库清理失败时忽略。
     *
     * `WebView.clearCache(true)` 是实例方法，故须传入 [views]。
     */
    fun logoutAll(views: List<WebView> = emptyList(), database: WebViewDatabase? = null) {
        cookies.removeSessionCookies(null)
        cookies.removeAllCookies(null)
        cookies.flush()
        storage.deleteAllData()
        // Each view is guarded separately, so one failure does not skip the remaining views or the
        // registry clear.
        views.forEach { runCatching { it.clearCache(true) } }
        database?.let { runCatching { it.clearHttpAuthUsernamePassword() } }
        registry?.clear()
    }

    companion object {
        /**
         * [host] 及其**逐级去最左标签**直到可注册域的各级域名，如 `a.b.example.com`→`b.example.com`→`example.com`。
         * 无可注册域时只回 [host]。
         */
        fun domainsFor(host: String): List<String> {
            val reg = WebUrlPolicy.registrable(host) ?: return listOf(host)
            buildList {
                var d = host
                while (true) {
                    add(d)
                    // Stopping at the registrable domain keeps a bare public suffix out of the
                    // list; the dot check ends the loop if reg is never reached.
                    if (d == reg || !d.contains('.')) break
                    d = d.substringAfter('.')
                }
            }.let { return it }
        }

        /**
         * 从 `Cookie:` 头（`name=value; name2=value2`）提取 **cookie 名**。去重、去空。
         */
        fun cookieNames(header: String?): List<String> =
            (header ?: "").split(';')
                .map { it.substringBefore('=').trim() }
                .filter { it.isNotEmpty() }
                .distinct()

        /**
         * 清过期两行（均 `Max-Age=0`）：
         *  1. host 级 `Path=/`（无 Domain）。
         *  2. 域级 `Path=/; Domain=.domain`。
         */
        fun expiryLines(name: String, domain: String): List<String> = listOf(
            "$name=; Max-Age=0; Path=/${secureAttr(name)}",
            "$name=; Max-Age=0; Path=/; Domain=.$domain${secureAttr(name)}",
        )

        /** `__Secure-` / `__Host-` 前缀的 cookie 须带 `Secure` 属性才会被接受。 */
        private fun secureAttr(name: String): String =
            if (name.startsWith("__Secure-", ignoreCase = true) || name.startsWith("__Host-", ignoreCase = true)) "; Secure" else ""
    }
}
