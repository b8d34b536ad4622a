package com.pelberio.mika.core.remote

import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest

/**
 * The bearer-token gate in front of the endpoints. A request passes with `Authorization: Bearer`
 * equal to [required] (null while access is off), or, from a loopback peer, equal to
 * [loopbackToken] (the USB connection file's token).
 */
class RemoteAccess(
    private val required: () -> String?,
    @Suppress("UNUSED_PARAMETER") clock: () -> Long = { System.currentTimeMillis() },
    private val loopbackToken: () -> String? = { null },
) {
    fun handle(req: HttpRequest, next: (HttpRequest) -> HttpResponse): HttpResponse {
        val given = req.header("authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        val token = required()
        val usb = if (req.peer?.isLoopbackAddress == true) loopbackToken() else null
        if (token == null && usb == null) {
            return RemoteTaskApi.error(403, "access_off", "Computer access is off on the phone")
        }
        if (given == null || (!same(given, token) && !same(given, usb))) {
            return RemoteTaskApi.error(
                401, "unauthorized", "A valid bearer token is required",
                mapOf("WWW-Authenticate" to "Bearer"),
            )
        }
        return next(req)
    }

    private fun same(given: String, expected: String?): Boolean =
        expected != null && MessageDigest.isEqual(given.toByteArray(), expected.toByteArray())

    companion object {
        /** Loopback, link-local, RFC 1918 and IPv6 unique-local addresses. */
        fun privateAddress(address: InetAddress): Boolean =
            address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
                (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
    }
}
