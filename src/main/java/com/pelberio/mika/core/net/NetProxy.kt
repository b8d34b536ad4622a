package com.pelberio.mika.core.net

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Custom proxy for app traffic, fed by a late-bound source.
 *
 * Works by swapping OkHttp's [ProxySelector] (NO_PROXY for destinations that should bypass
 * the custom proxy) and [Authenticator] for ones backed by the source: the [shared]
 * instance reads [sharedSource]; any other instance takes its source at construction.
 * OkHttpClient consults both on every request, so a source change takes
 * effect on the next request with just a connection-pool eviction ([changed]).
 *
 * Credentialed SOCKS needs a process-wide java.net.Authenticator ([installSocksAuth]).
 */
class NetProxy(private val source: () -> String) {

    companion object {
        /** Late-bound source for [shared]. */
        @Volatile var sharedSource: () -> String = { "" }

        /** Process-wide instance backed by [sharedSource]. */
        val shared: NetProxy = NetProxy { sharedSource() }

        /** The swapped-in proxy selector's owner, for classifying a finished call's failure. */
        fun of(http: OkHttpClient): NetProxy? = (http.proxySelector as? Selector)?.owner

        /** Classifies [e] only when [url]'s host is actually proxied through [http]. */
        fun failure(http: OkHttpClient, url: HttpUrl, e: IOException): ProxyFailure? {
            val proxy = of(http)
            if (proxy != null && proxy.proxyFor(url.host) != null) {
                return classify(e)
            }
            return null
        }

        /**
         * Whether [e] is plausibly this proxy refusing or being unreachable, judged from the
         * first few causes in the chain.
         *
         * Matched mostly on message text, not type: a rejected CONNECT/SOCKS handshake surfaces
         * as a plain java.io.IOException, and both timeouts and refused connections are shared
         * with the remote end equally well. [failure] scopes the match to requests whose
         * destination host is actually proxied, so this is classifying known proxy-bound
         * traffic, not guessing about arbitrary failures.
         */
        fun classify(e: IOException): ProxyFailure? {
            val chain = generateSequence(e as Throwable?) { it.cause }.take(6).toList()
            val messages = chain.map { it.message.orEmpty() }
            if (messages.any {
                    it.contains("authenticate with proxy", ignoreCase = true) ||
                        (it.contains("SOCKS", ignoreCase = true) && it.contains("auth", ignoreCase = true))
                }
            ) return ProxyFailure.AuthFailed
            if (messages.any { it.contains("for CONNECT", ignoreCase = true) || it.contains("SOCKS", ignoreCase = true) }) {
                return ProxyFailure.Unreachable
            }
            if (chain.any {
                    it is ConnectException || it is NoRouteToHostException ||
                        it is UnknownHostException ||
                        (it is SocketTimeoutException &&
                            it.message.orEmpty().contains("connect", ignoreCase = true))
                }
            ) return ProxyFailure.Unreachable
            return null
        }
    }

    @Volatile private var parsed: Parsed? = null
    private val pools = CopyOnWriteArrayList<WeakReference<ConnectionPool>>()

    /** Current proxy, or null = direct. Re-parses only when the source's value changes. */
    fun current(): ProxyAddress? {
        val raw = runCatching { source() }.getOrNull().orEmpty()
        parsed?.takeIf { it.raw == raw }?.let { return it.address }
        val c = Parsed(raw, ProxyAddress.parse(raw)?.takeIf { it.forApp })
        parsed = c
        return c.address
    }

    /** The proxy to use for [host], or null when the destination should go direct. */
    fun proxyFor(host: String): ProxyAddress? {
        val p = current() ?: return null
        return if (LocalHosts.bypassesProxy(host)) null else p
    }

    val selector: ProxySelector = Selector()

    val authenticator: Authenticator = Authenticator { route, response ->
        if (response.request.header("Proxy-Authorization") != null) {
            null // already answered once; don't loop into bad creds
        } else {
            current()?.takeUnless { it.socks || !it.hasCredentials }?.let { p ->
                if (route != null && route.proxy.type() != Proxy.Type.HTTP) null
                else response.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(p.user, p.password))
                    .build()
            }
        }
    }

    /** An OkHttpClient routed through this proxy; evicted by [changed]. */
    fun client(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient =
        builder.proxySelector(selector).proxyAuthenticator(authenticator).build().also {
            pools.add(WeakReference(it.connectionPool))
        }

    /** Settings changed: drop the parse cache and recycle every tracked connection pool. */
    fun changed() {
        parsed = null
        pools.removeAll { it.get() == null }
        pools.forEach { it.get()?.evictAll() }
    }

    private class Parsed(val raw: String, val address: ProxyAddress?)

    private inner class Selector : ProxySelector() {
        val owner: NetProxy get() = this@NetProxy

        override fun select(uri: URI?): List<Proxy> {
            val host = uri?.host ?: return listOf(Proxy.NO_PROXY)
            return listOf(proxyFor(host)?.javaProxy() ?: Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
    }

    /**
     * Supplies the SOCKS username/password the server asks for mid-handshake, from whatever
     * [current] says at that moment — reading [current] here (not caching a value at
     * construction) keeps a settings change, including changing just the credentials without
     * changing the host:port, correct on the very next handshake with no reinstall needed.
     * Scoped to this client's own configured host:port, not a generic "answer any proxy"
     * authenticator.
     */
    val socksAuthenticator: java.net.Authenticator = object : java.net.Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? =
            socksCredentials(requestingProtocol, requestingHost, requestingPort)
    }

    /** Registers [socksAuthenticator] as the JVM-wide java.net.Authenticator default. */
    fun installSocksAuth() {
        java.net.Authenticator.setDefault(socksAuthenticator)
    }

    internal fun socksCredentials(protocol: String?, host: String?, port: Int): PasswordAuthentication? {
        val p = current() ?: return null
        if (!p.socks || !p.hasCredentials || protocol == null || !protocol.startsWith("SOCKS", ignoreCase = true)) return null
        if (host?.removeSurrounding("[", "]")?.equals(p.host, ignoreCase = true) != true || port != p.port) return null
        return PasswordAuthentication(p.user, p.password.toCharArray())
    }
}
