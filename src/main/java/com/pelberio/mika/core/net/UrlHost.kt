package com.pelberio.mika.core.net

import java.net.URI

/** The host of web addresses. */
object UrlHost {
    /** The lower-case host of [url], or null when it has none. */
    fun of(url: String): String? =
        runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }
}
