package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.NetworkTracker
import com.pelberio.mika.core.cap.web.DevtoolsUnavailable
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.cap.web.WaitKind
import com.pelberio.mika.core.cap.web.WaitOutcome
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The web capability: pages on a task-scoped tab borrowed from `pool`,
 * with dialog auto-dismiss before page reads.
 */
@Suppress("TooManyFunctions") // one capability's tools sharing a tab borrow.
class WebScreen(
    private val pool: WebTabPool? = null,
    /** The file access behind downloads; null when unavailable. */
    private val files: WebFiles? = null,
    /** The active task's id — which task-scoped tab the tools land on. */
    private val taskId: String? = null,
    /** Millisecond clock used for timeouts and elapsed times. */
    private val clock: () -> Long = defaultClock,
) : WebPort {
    override suspend fun waitFor(
        kind: WaitKind,
        value: String?,
        timeoutMs: Long,
    ): WaitOutcome {
        val start = clock()
        // With no tab there is nothing to read, so only TEXT_ABSENT counts as met, with zero
        // elapsed time and no URL.
        val t =
            netTab()
                ?: return WaitOutcome(
                    kind == WaitKind.TEXT_ABSENT,
                    0,
                    null,
                )
        if (kind == WaitKind.NETWORK_IDLE) {
            val nt = NetworkTracker.of(t, clock) ?: throw DevtoolsUnavailable()
            // Budget is what remains of timeoutMs after getting the tab, e.g. 5000 ms with 300 ms
            // spent leaves 4700.
            val ok = nt.awaitIdle(timeoutMs - (clock() - start))
            return WaitOutcome(ok, clock() - start, url(t))
        }
        // The needle and the page text both go through collapse, so they compare in the same form.
        // An empty value matches any page.
        val needle = collapse(value ?: "")
        val deadline = start + timeoutMs
        var ok = false
        // Poll every 250 ms until the condition holds or the deadline passes.
        while (true) {
            // Checked on every poll, so a crashed tab throws instead of polling until the
            // deadline.
            if (t.crashed) throw WebTabCrashed(t.id)
            ok =
                if (kind == WaitKind.URL_CONTAINS) {
                    url(t).orEmpty().contains(value.orEmpty(), ignoreCase = true)
                } else {
                    dialogGuard(t)
                    // Only up to 200000 of page text is read, so a needle beyond that is never
                    // found.
                    val text = script(t).readPage(200_000, 0, false)
                    val page = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    val body = (page?.get("text") as? JsonPrimitive)?.content.orEmpty()
                    collapse(body).contains(needle, ignoreCase = true) ==
                        (kind == WaitKind.TEXT_PRESENT)
                }
            // The condition is always checked at least once, even when timeoutMs is zero or
            // negative.
            if (ok || clock() >= deadline) break
            delay(250)
        }
        return WaitOutcome(ok, clock() - start, url(t))
    }

    /** Which tab crash aborted this task's browser calls (null when ours is fine),
     *  as recorded by the pool. */
    private fun crashedTab(): String? =
        taskId?.let {
            pool?.crashedTab(it)
        }

    /** Reads a blob by id through the tab's page script, up to [maxBytes]. */
    internal suspend fun readBlob(
        t: WebTab,
        id: String,
        maxBytes: Long,
    ): PageScript.Blob = script(t).readBlob(id, maxBytes)

    /** A download's suggested filename. */
    internal suspend fun downloadName(
        t: WebTab,
        id: String,
    ): String = script(t).downloadName(id)

    /** The captured downloads. */
    override suspend fun downloads(): List<DownloadInfo> =
        files?.downloads?.list() ?: throw UnsupportedOperationException("downloads are not available yet")
}
