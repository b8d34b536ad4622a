package com.pelberio.mika.core.remote

import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest

/**
 * The bearer-token check in front of the endpoints: a request passes with `Authorization: Bearer`
 * and the current [token]; a loopback peer may also use [loopbackToken] (the USB handoff). While
 * [token] is null, access is off and every request is refused.
 */
class RemoteAccess(
    private val token: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val loopbackToken: () -> String? = { null },
) {
    fun handle(req: HttpRequest, next: (HttpRequest) -> HttpResponse): HttpResponse {
        val required = token() ?: return RemoteTaskApi.error(503, "access_off", "Computer access is turned off")
        val given = req.header("authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
            ?: return unauthorized()
        val usb = loopbackToken()?.takeIf { req.remote?.isLoopbackAddress == true }
        if (!same(given, required) && (usb == null || !same(given, usb))) return unauthorized()
        return next(req)
    }

    private fun unauthorized() = RemoteTaskApi.error(
        401, "unauthorized", "A valid bearer token is required", mapOf("WWW-Authenticate" to "Bearer"),
    )

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    companion object {
        /** Loopback, link-local, the private IPv4 ranges and IPv6 unique-local addresses. */
        fun privateAddress(address: InetAddress): Boolean =
            address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
                (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
    }
}

/** When the endpoints were last asked something. */
data class RemoteActivity(val lastRequestAtMs: Long? = null)
