package com.pelberio.mika.core.remote

import java.net.InetAddress

/**
 * One HTTP request as the server read it. Header names are kept in lower case; [peer] is the
 * connecting address, or null for requests that came through the relay.
 */
class HttpRequest(
    val method: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    val peer: InetAddress? = null,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}

/** A response to write back; [headers] hold any besides Content-Type and Content-Length. */
class HttpResponse(
    val status: Int,
    val contentType: String?,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
            HttpResponse(status, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8), headers)
    }
}
