/*
 * Runs the remote-control HTTP server and routes its traffic. start() resolves the bind address
 * and creates a MiniHttpServer. Its handler sends every request through RemoteAccess before
 * RemoteEndpoints sees it. Its peer filter admits a connection only when both the local and remote
 * addresses pass RemoteAccess.privateAddress. stop() shuts the server down and clears the
 * reference, which sets boundPort back to -1. handle() and activity both use the single endpoints
 * instance, and handle() works whether or not a server is running.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the embedded HTTP server: starts it, maps each request through
 * [RemoteAccess] onto [RemoteEndpoints], and exposes the endpoints' activity.
 * Binding and the private-address rule are resolved at [start].
 */
class RemoteHost(
    tasks: RemoteTasks,
    private val token: () -> String?,
    private val port: Int,
    private val allowAllInterfaces: Boolean,
    serverVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onError: (Throwable) -> Unit = {},
    loopbackToken: () -> String? = { null },
    device: DeviceAccess? = null,
    private val endpoints: RemoteEndpoints =
        RemoteEndpoints(tasks, serverVersion, clock, device),
) {
    // The token sources are passed to RemoteAccess as functions, not as fixed strings.
    private val access = RemoteAccess(token, clock, loopbackToken = loopbackToken)

    val activity: StateFlow<RemoteActivity>
        get() = endpoints.activity

    /** The port the server is bound to, or -1 when it is not running. */
    val boundPort: Int get() = server?.port ?: -1

    // This is assigned only after s.start() returns, so a start() that throws leaves this field
    // unchanged.
    private var server: MiniHttpServer? = null

    /** Passes the request through [RemoteAccess] on to the endpoints. */
    fun handle(req: HttpRequest): HttpResponse = access.handle(req) { endpoints.handle(it) }

    fun start() {
        val bound = bindAddress(allowAllInterfaces, port)
        val s = MiniHttpServer(
            bind = bound,
            handler = { req -> handle(req) },
            allowPeer = { local, remote ->
                RemoteAccess.privateAddress(local) && RemoteAccess.privateAddress(remote)
            },
            onError = onError,
        )
        s.start()
        server = s
    }

    fun stop() {
        // If start() was never called, the null-safe call makes stop() do nothing.
        server?.stop()
        server = null
    }

    companion object {
        /** Ten minutes, in milliseconds. */
        const val RECENT_MS = 600_000L

        /** The bind rule, shared with start(): all interfaces vs. loopback only. */
        fun bindAddress(allowAllInterfaces: Boolean, port: Int): InetSocketAddress =
            if (allowAllInterfaces) {
                // Binds the wildcard address, so every interface accepts connections; allowPeer in
                // start() still limits peers to private addresses.
                InetSocketAddress(port)
            } else {
                InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
            }
    }
}
