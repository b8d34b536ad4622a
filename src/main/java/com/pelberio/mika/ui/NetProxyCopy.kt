/*
 * Builds the proxy setting's labels; each property calls tr on every read, and the subtitle picks
 * one message from the parsed address and the browser's proxy mode.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.core.net.ProxyAddress
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.NetProxyStore

object NetProxyCopy {
    val TITLE: String get() = tr(R.string.net_proxy)
    val HINT: String get() = tr(R.string.net_proxy_hint)
    val INVALID: String get() = tr(R.string.net_proxy_invalid)

    fun value(proxy: String): String =
        NetProxyStore.display(proxy).ifEmpty { tr(R.string.settings_not_set) }

    fun subtitle(proxy: String, browser: WebProxy.Mode?): String {
        val parsed = ProxyAddress.parse(proxy)
        return when {
            // Checked first, so a parsed address that is not for the app shows this note whatever
            // the browser mode; an address that does not parse skips to the browser checks.
            parsed != null && !parsed.forApp -> tr(R.string.net_proxy_container_only)
            browser == WebProxy.Mode.Unsupported -> tr(R.string.net_proxy_browser_unsupported)
            browser == WebProxy.Mode.SocksWithCredentials -> tr(R.string.net_proxy_browser_socks_auth)
            else -> tr(R.string.net_proxy_row_sub)
        }
    }
}
