package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.net.UrlHost
import com.pelberio.mika.core.uistate.PlacePace
import kotlin.random.Random

/**
 * How fast and how much a run may load pages of one host: a pause between loads on the same
 * host, longer on careful places, and a cap on the pages loaded there in one run.
 */
class PagePacing(val paced: Boolean = true, private val random: Random = Random.Default) {
    private class Host(var pages: Int = 0, var lastLoad: Long? = null, var pace: PlacePace = PlacePace.NORMAL, var served: Boolean = false)

    private val hosts = HashMap<String, Host>()

    private fun key(url: String): String = UrlHost.of(if ("://" in url) url else "https://$url") ?: url

    private fun host(url: String): Host = hosts.getOrPut(key(url)) { Host() }

    @Synchronized
    fun noteLoad(url: String, now: Long, pace: PlacePace) {
        val h = host(url)
        h.pages++
        h.lastLoad = now
        h.pace = pace
        h.served = false
    }

    @Synchronized
    fun pagesOn(url: String): Int = hosts[key(url)]?.pages ?: 0

    fun capFor(pace: PlacePace): Int = if (pace == PlacePace.CAREFUL) CAREFUL_CAP else NORMAL_CAP

    @Synchronized
    fun capReached(url: String, pace: PlacePace): Boolean = paced && pagesOn(url) >= capFor(pace)

    /** How long to wait before loading [url]: what is left of the pause after the host's last load. */
    @Synchronized
    fun waitBefore(url: String, now: Long): Long {
        if (!paced) return 0
        val h = hosts[key(url)] ?: return 0
        val last = h.lastLoad ?: return 0
        if (h.served) return 0
        val (lo, hi) = if (h.pace == PlacePace.CAREFUL) CAREFUL_GAP_MS else NORMAL_GAP_MS
        return (last + random.nextLong(lo, hi) - now).coerceAtLeast(0)
    }

    /** The wait before [url] was spent; no second wait until the next load. */
    @Synchronized
    fun served(url: String) {
        hosts[key(url)]?.served = true
    }

    /** A reply went to the user: the pauses start over. */
    @Synchronized
    fun userAnswered() {
        hosts.values.forEach { it.lastLoad = null }
    }

    /** An outward fetch on [site] finished: its pages are not held against the run. */
    @Synchronized
    fun outwardDone(site: String) {
        hosts.remove(key(site))
    }

    private companion object {
        const val NORMAL_CAP = 60
        const val CAREFUL_CAP = 20
        val NORMAL_GAP_MS = 1_500L to 4_000L
        val CAREFUL_GAP_MS = 4_000L to 9_000L
    }
}
