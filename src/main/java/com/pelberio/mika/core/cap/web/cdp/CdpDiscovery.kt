package com.pelberio.mika.core.cap.web.cdp

import java.io.IOException
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The DevTools server's HTTP side: its version and its list of debuggable targets. */
object CdpDiscovery {
    /** One target of `/json/list`. */
    data class Entry(val id: String, val webSocketDebuggerUrl: String?, val url: String, val type: String, val title: String)

    suspend fun list(transport: CdpTransport, socketName: String, timeoutMs: Long): List<Entry> =
        (Json.parseToJsonElement(get(transport, socketName, "/json/list", timeoutMs)) as? JsonArray).orEmpty().mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            fun s(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
            Entry(s("id") ?: return@mapNotNull null, s("webSocketDebuggerUrl"), s("url").orEmpty(), s("type").orEmpty(), s("title").orEmpty())
        }

    suspend fun version(transport: CdpTransport, socketName: String, timeoutMs: Long): JsonObject =
        Json.parseToJsonElement(get(transport, socketName, "/json/version", timeoutMs)) as? JsonObject
            ?: throw IOException("no version object")

    /** The path (with query) of a `ws://host/devtools/page/<id>` address. */
    fun webSocketPath(url: String): String {
        val uri = URI(url)
        return (uri.rawPath ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    private suspend fun get(transport: CdpTransport, socketName: String, path: String, timeoutMs: Long): String {
        var body = ""
        CdpSession.openWithin(transport, socketName, timeoutMs) { stream ->
            stream.output.write("GET $path HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".toByteArray())
            stream.output.flush()
            val head = CdpSession.readHead(stream.input)
            if (!head.first().contains(" 200")) throw IOException("$path: ${head.first()}")
            val length = head.firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toIntOrNull()
            body = String(if (length != null) CdpSession.readFully(stream.input, length) else stream.input.readBytes())
        }.close()
        return body
    }
}
