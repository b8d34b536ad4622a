package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.cdp.CdpDiscovery

/** Picks the DevTools target of one WebView tab. */
internal object TargetMatch {
    /** Page targets not held by other tabs, the ones showing [location] first. */
    fun candidates(entries: List<CdpDiscovery.Entry>, reserved: Set<String>, location: String?): List<CdpDiscovery.Entry> =
        entries.filter { it.webSocketDebuggerUrl != null && it.type == "page" && it.id !in reserved }
            .sortedBy { if (location != null && it.url == location) 0 else 1 }

    /** The target answered the marker written into the tab. */
    fun isMarker(read: String?, marker: String): Boolean = read == marker
}
