package com.pelberio.mika.cap.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.pelberio.mika.core.net.LocalHosts
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.net.ProxyAddress

/**
 * 系统 WebView 的代理层（`androidx.webkit.ProxyController`）。
 *
 * 按 [NetProxy] 的当前代理设置或清除全局 WebView 代理覆写：
 * - 无代理 → 不装 override（若本层装过则清掉）；
 * - `http` → `http://`；
 * - `socks` → `socks5://`，失败再试裸 `socks://`；
 * - `socks` + 带凭据 → [Mode.SocksWithCredentials]，不应用；
 * - 本机不支持该特性 → [Mode.Unsupported]。
 */
object WebProxy {

    private const val TAG = "MikaWebProxy"

    /** 本层当前是否覆写了代理（决定无代理时要不要 clearProxyOverride）。 */
    @Volatile private var overridden = false

    enum class Mode {
        /** 无代理。 */
        Off,
        /** 可应用：`http`，或不带凭据的 `socks`。 */
        Applied,
        /** 设了代理但本机 WebView 不支持 PROXY_OVERRIDE。 */
        Unsupported,
        /** `socks` + 带凭据：不应用。 */
        SocksWithCredentials,
    }

    /** 纯函数：当前代理 + 运行时是否支持 → 该进哪档。 */
    fun mode(address: ProxyAddress?, supported: Boolean): Mode = when {
        address == null -> Mode.Off
        // Order matters: with no proxy the result is Off even where support is missing, and
        // Unsupported wins over the credentials check.
        !supported -> Mode.Unsupported
        address.socks && address.hasCredentials -> Mode.SocksWithCredentials
        else -> Mode.Applied
    }

    /** ProxyRule 串（纯函数）：socks → `socks5://` 与裸 `socks://`；http → `http://`。IPv6 地址加方括号。 */
    fun rules(address: ProxyAddress): List<String> {
        val host = if (address.host.contains(':')) "[${address.host}]" else address.host
        return if (address.socks) listOf("socks5://$host:${address.port}", "socks://$host:${address.port}")
        else listOf("http://$host:${address.port}")
    }

    /** 本机该 WebView 是否支持 override（运行时查）。 */
    fun supported(): Boolean =
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) }.getOrElse { false }

    /** 当前有效档。 */
    fun mode(): Mode {
        val address = NetProxy.shared.current()
        return mode(address, address != null && supported())
    }

    /**
     * 在主线程把当前代理设置灌进全局 WebView 代理。失败只记日志。
     */
    fun apply(context: Context) {
        val address = NetProxy.shared.current()
        if (address == null && !overridden) return   // 无代理且从没覆写过 → 无事可做
        Handler(Looper.getMainLooper()).post { runCatching { applyNow(address) }.onFailure {
            Log.w(TAG, "proxy override failed: ${it.javaClass.simpleName}")
        } }
    }

    private fun applyNow(address: ProxyAddress?) {
        if (!supported()) return
        val pc = ProxyController.getInstance()
        // Support was checked just above, so true is passed to reuse the pure classification.
        if (mode(address, true) == Mode.Applied && address != null) {
            // 逐条尝试，第一条设置成功即止
            for (rule in rules(address)) {
                // 简单主机名与本地地址不走代理
                val cfg = ProxyConfig.Builder().addProxyRule(rule).bypassSimpleHostnames()
                for (b in LocalHosts.BYPASS_RULES) cfg.addBypassRule(b)
                val config = cfg.build()
                // The executor runs the callback inline; a throwing call falls through to the next
                // rule, so bare socks is only tried after socks5 fails.
                val ok = runCatching { pc.setProxyOverride(config, { r -> r.run() }, {}) }.isSuccess
                if (ok) { overridden = true; return }
            }
            // 全没装上 → overridden 保持原值
        } else if (overridden) {
            // This branch also covers SocksWithCredentials: an earlier override is removed rather
            // than left pointing at an old proxy.
            pc.clearProxyOverride({ r -> r.run() }, {})
            overridden = false
        }
    }

    /**
     * `onReceivedHttpAuthRequest` 回调用：仅当代理是带凭据的 `http` 代理，且 [host] 就是代理 host
     * （忽略大小写、去掉 IPv6 方括号）时返回 `(user, pass)`；否则 null。
     */
    fun credentialsFor(host: String?): Pair<String, String>? {
        val address = NetProxy.shared.current() ?: return null
        if (address.socks || !address.hasCredentials) return null
        // host 须是代理本身：无 host 或非代理 host 一律不送
        if (host == null || !host.removeSurrounding("[", "]").equals(address.host, ignoreCase = true)) return null
        return address.user to address.password
    }
}
