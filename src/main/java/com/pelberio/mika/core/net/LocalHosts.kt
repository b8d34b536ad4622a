package com.pelberio.mika.core.net

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Treatment of loopback/LAN endpoints. */
object LocalHosts {

    const val NO_PROXY = "localhost,127.0.0.1,::1,127.0.0.0/8,10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16,100.64.0.0/10,fc00::/7,fe80::/10,.localhost,.local,.lan,.home.arpa,.internal"

    private val PROXY_SUFFIXES: List<String> = listOf(".lan", ".home.arpa", ".internal")

    val BYPASS_RULES: List<String> = listOf(
        "localhost",
        "127.0.0.1",
        "[::1]",
        "127.0.0.0/8",
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "100.64.0.0/10",
        "*.localhost",
        "*.local",
        "*.lan",
        "*.home.arpa",
        "*.internal"
    )

    fun isLocal(host: String): Boolean {
        val h = normalize(host)
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return true
        ipv4(h)?.let { (a, b) ->
            return a == 127 ||
                a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 169 && b == 254)
        }
        if (h.contains(':')) {
            if (h == "::1") return true
            // The first group is parsed as hex, so "fe80::1" gives 0xfe80 and matches the
            // fe80::/10 mask; an empty first group, as in "::2", returns false.
            val first = h.substringBefore(':').toIntOrNull(16) ?: return false
            return (first and 0xfe00) == 0xfc00 || (first and 0xffc0) == 0xfe80
        }
        return false
    }

    /** Local hosts, carrier-grade NAT addresses, listed suffixes and dotless names never go through the proxy. */
    fun bypassesProxy(host: String): Boolean {
        if (isLocal(host)) return true
        val h = normalize(host)
        if (h.isEmpty()) return false
        if (PROXY_SUFFIXES.any { h.endsWith(it) }) return true
        ipv4(h)?.let { (a, b) -> return a == 100 && b in 64..127 }
        if (h.contains(':')) return false
        // Any remaining name without a dot, such as "printer", bypasses the proxy; dotted public
        // names do not.
        return !h.contains('.')
    }

    fun unencryptedRemote(url: String): Boolean {
        val u = url.trim().toHttpUrlOrNull() ?: return false
        // An unparsable URL returns false, so only a parsed non-HTTPS URL to a non-local host
        // counts.
        return !u.isHttps && !isLocal(u.host)
    }

    private fun normalize(host: String): String =
        host.trim().trimStart('[').trimEnd(']').trimEnd('.').lowercase(Locale.ROOT)

    private fun ipv4(h: String): Pair<Int, Int>? {
        val parts = h.split('.')
        if (parts.size != 4) return null
        val o = parts.map {
            it.toIntOrNull()?.takeIf { n -> it.isNotEmpty() && it.all { c -> c.isDigit() } && n in 0..255 } ?: return null
        }
        return o[0] to o[1]
    }
}
