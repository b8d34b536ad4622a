package com.pelberio.mika.core.net

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The host of web addresses. */
object UrlHost {
    /** The lower-case host of [url], or null when it has none. */
    fun of(url: String): String? =
        runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** The domain [host] was registered under (one label below its public suffix), or null for a bare suffix or an IP. */
    fun registrable(host: String): String? = "https://$host/".toHttpUrlOrNull()?.topPrivateDomain()
}
