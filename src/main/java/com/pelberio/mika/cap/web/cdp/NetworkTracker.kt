package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.cap.web.CapturedResponse
import com.pelberio.mika.core.cap.web.cdp.CdpEvent
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A tab's network as DevTools reports it: the requests since the tracker was attached (the last
 * [MAX_KEPT]), which of them came after the last action, and whether the network is quiet.
 */
class NetworkTracker private constructor(private val session: CdpSession, private val clock: () -> Long) {
    private class Req(val id: String, val url: String, val method: String, val seq: Long) {
        @Volatile var type: String = "Other"
        @Volatile var state = CapturedResponse.State.PENDING
        @Volatile var status: Int? = null
        @Volatile var mime: String? = null
        @Volatile var size: Long? = null
        @Volatile var fromCache = false
        @Volatile var error: String? = null
    }

    private val requests = LinkedHashMap<String, Req>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var seq = 0L
    @Volatile private var actionSeq = 0L
    @Volatile private var lastActivity = clock()

    init {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { session.allEvents.collect(::onEvent) }
        scope.launch {
            session.closed.first { it }
            scope.cancel()
        }
    }

    /** From here on, requests count as after the last action. */
    fun markAction() {
        actionSeq = seq
    }

    /** No request is running (long-lived streams aside) and nothing happened for [QUIET_MS]. */
    fun isQuiet(): Boolean {
        val now = clock()
        val busy = synchronized(requests) {
            requests.values.any { it.state == CapturedResponse.State.PENDING && it.type !in STREAMS }
        }
        return !busy && now - lastActivity >= QUIET_MS
    }

    suspend fun awaitIdle(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs.coerceAtLeast(0)) {
            while (!isQuiet()) delay(POLL_MS)
            true
        } ?: false

    fun list(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> =
        synchronized(requests) { requests.values.toList() }
            .filter { urlContains == null || it.url.contains(urlContains, ignoreCase = true) }
            .filter { method == null || it.method.equals(method, ignoreCase = true) }
            .filter { !sinceLastAction || it.seq > actionSeq }
            .map { response(it, null, false, null) }

    /** The response [id] with its body (text, up to [MAX_BODY] chars); null when unknown. */
    suspend fun get(id: String): CapturedResponse? {
        val r = synchronized(requests) { requests[id] } ?: return null
        if (r.state != CapturedResponse.State.DONE) return response(r, null, false, r.state.wire)
        val body = runCatching {
            session.send("Network.getResponseBody", JsonObject(mapOf("requestId" to JsonPrimitive(id))))
        }.getOrNull() ?: return response(r, null, false, "unavailable")
        if ((body["base64Encoded"] as? JsonPrimitive)?.booleanOrNull == true) return response(r, null, false, "binary")
        val text = (body["body"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return response(r, text.take(MAX_BODY), text.length > MAX_BODY, null)
    }

    private fun response(r: Req, body: String?, truncated: Boolean, note: String?) = CapturedResponse(
        id = r.id, url = r.url, method = r.method, type = r.type, state = r.state, status = r.status,
        mime = r.mime, size = r.size, fromCache = r.fromCache, error = r.error,
        body = body, bodyTruncated = truncated, bodyNote = note,
    )

    private fun onEvent(e: CdpEvent) {
        if (!e.method.startsWith("Network.")) return
        val p = e.params ?: return
        val id = (p["requestId"] as? JsonPrimitive)?.contentOrNull ?: return
        lastActivity = clock()
        synchronized(requests) {
            when (e.method) {
                "Network.requestWillBeSent" -> {
                    val req = p["request"] as? JsonObject ?: return
                    val url = (req["url"] as? JsonPrimitive)?.contentOrNull ?: return
                    val method = (req["method"] as? JsonPrimitive)?.contentOrNull ?: "GET"
                    // A redirect reuses the id: the new hop replaces the old.
                    requests.remove(id)
                    requests[id] = Req(id, url, method, ++seq).also { r ->
                        (p["type"] as? JsonPrimitive)?.contentOrNull?.let { r.type = it }
                    }
                    while (requests.size > MAX_KEPT) requests.remove(requests.keys.first())
                }
                "Network.responseReceived" -> requests[id]?.let { r ->
                    val res = p["response"] as? JsonObject ?: return
                    (p["type"] as? JsonPrimitive)?.contentOrNull?.let { r.type = it }
                    r.status = (res["status"] as? JsonPrimitive)?.intOrNull
                    r.mime = (res["mimeType"] as? JsonPrimitive)?.contentOrNull
                    r.fromCache = (res["fromDiskCache"] as? JsonPrimitive)?.booleanOrNull == true
                }
                "Network.loadingFinished" -> requests[id]?.let { r ->
                    r.size = (p["encodedDataLength"] as? JsonPrimitive)?.doubleOrNull?.toLong()
                    r.state = CapturedResponse.State.DONE
                }
                "Network.loadingFailed" -> requests[id]?.let { r ->
                    r.error = (p["errorText"] as? JsonPrimitive)?.contentOrNull
                    r.state = CapturedResponse.State.FAILED
                }
            }
        }
    }

    companion object {
        private const val QUIET_MS = 500L
        private const val POLL_MS = 100L
        private const val MAX_KEPT = 500
        private const val MAX_BODY = 200_000
        private val STREAMS = setOf("WebSocket", "EventSource")
        private val trackers = WeakHashMap<WebTab, NetworkTracker>()

        /** The tab's tracker, attached on first use; null when the tab has no DevTools session. */
        suspend fun of(tab: WebTab, clock: () -> Long): NetworkTracker? {
            val session = tab.devtools.session(tab) ?: return null
            synchronized(trackers) {
                trackers[tab]?.takeIf { it.session === session && !session.closed.value }?.let { return it }
            }
            runCatching { session.send("Network.enable") }.getOrElse { return null }
            val t = NetworkTracker(session, clock)
            synchronized(trackers) { trackers[tab] = t }
            return t
        }
    }
}
