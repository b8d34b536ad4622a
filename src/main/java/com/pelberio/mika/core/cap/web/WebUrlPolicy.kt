package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.net.UrlHost

/** How web addresses are read for sites: their host, and the domain the host was registered under. */
object WebUrlPolicy {
    fun host(url: String): String? = UrlHost.of(url)

    fun registrable(host: String): String? = UrlHost.registrable(host)

    /** Whether the agent may open [url]: a web page over http or https; other schemes (file, content, javascript …) are refused. */
    fun navigable(url: String): Boolean =
        (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) && host(url) != null
}
