package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.net.UrlHost

/** How web addresses are read for sites: their host, and the domain the host was registered under. */
object WebUrlPolicy {
    fun host(url: String): String? = UrlHost.of(url)

    fun registrable(host: String): String? = UrlHost.registrable(host)
}
