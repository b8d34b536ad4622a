package com.pelberio.mika.core.net

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

/**
 * A proxy setting `scheme://[user:password@]host:port` as the user writes it. [forApp] is false
 * for schemes only the sandbox's tools speak (the app's own HTTP stack takes `http` and `socks5`).
 */
class ProxyAddress private constructor(
    val scheme: String,
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
) {
    val socks: Boolean get() = scheme.startsWith("socks")
    val hasCredentials: Boolean get() = user.isNotEmpty()
    val forApp: Boolean get() = scheme in APP_SCHEMES

    fun javaProxy(): Proxy =
        Proxy(if (socks) Proxy.Type.SOCKS else Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))

    companion object {
        private val SCHEMES = setOf("http", "https", "socks", "socks4", "socks4a", "socks5", "socks5h")
        private val APP_SCHEMES = setOf("http", "socks", "socks5")

        /** The address [raw] names, or null when it is blank or not a valid proxy address. */
        fun parse(raw: String): ProxyAddress? {
            val text = raw.trim().ifEmpty { return null }
            val uri = runCatching { URI(if ("://" in text) text else "http://$text") }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase()?.takeIf { it in SCHEMES } ?: return null
            val host = uri.host?.removeSurrounding("[", "]")?.takeIf { it.isNotEmpty() } ?: return null
            if (uri.port !in 1..65535 || !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null
            val info = uri.userInfo.orEmpty()
            return ProxyAddress(scheme, host, uri.port, info.substringBefore(':'), info.substringAfter(':', ""))
        }
    }
}
