package com.pelberio.mika.core.remote

import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps an outbound WebSocket to the paired gateway (`/device`, with the device token) and serves
 * the HTTP requests the gateway forwards through it with [handler]. Each frame is one JSON request
 * `{id, method, path, query, headers, body}` answered by `{id, status, headers, body}` (bodies in
 * Base64). A lost link is retried with growing pauses; a refused token or protocol is not.
 */
class RelayClient(
    private val scope: CoroutineScope,
    private val handler: (HttpRequest) -> HttpResponse,
) {
    private val _state = MutableStateFlow(RelayState.Off)
    val state: StateFlow<RelayState> = _state.asStateFlow()

    private val http = OkHttpClient.Builder().pingInterval(java.time.Duration.ofSeconds(30)).build()
    private var pairing: RelayPairing? = null
    private var socket: WebSocket? = null
    private var retry: Job? = null
    private var failures = 0

    @Synchronized fun start(pairing: RelayPairing) {
        if (pairing == this.pairing && _state.value != RelayState.Off) return
        stop()
        this.pairing = pairing
        connect(pairing)
    }

    @Synchronized fun stop() {
        pairing = null
        retry?.cancel()
        retry = null
        socket?.cancel()
        socket = null
        failures = 0
        _state.value = RelayState.Off
    }

    /** Tries again at once (the network changed), unless the link is up or the gateway refused it. */
    @Synchronized fun reconnect() {
        val p = pairing ?: return
        if (_state.value != RelayState.Offline) return
        retry?.cancel()
        failures = 0
        connect(p)
    }

    private fun connect(p: RelayPairing) {
        _state.value = RelayState.Connecting
        val request = Request.Builder()
            .url(p.gateway.toHttpUrl().newBuilder().encodedPath("/device").build())
            .header("Authorization", "Bearer ${p.deviceToken}")
            .header("Mika-Relay-Protocol", PROTOCOL)
            .build()
        socket = http.newWebSocket(request, Listener(p))
    }

    private inner class Listener(private val p: RelayPairing) : WebSocketListener() {
        private fun current(ws: WebSocket) = pairing == p && socket === ws

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@RelayClient) {
            if (current(webSocket)) { failures = 0; _state.value = RelayState.Online }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A frame that is not a request is dropped.
            scope.launch { runCatching { serve(text) }.onSuccess { webSocket.send(it.toString()) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, null)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket, response?.code)

        private fun lost(ws: WebSocket, code: Int?) = synchronized(this@RelayClient) {
            if (!current(ws)) return@synchronized
            socket = null
            _state.value = when (code) {
                401, 403 -> RelayState.Unauthorized
                404, 426 -> RelayState.Incompatible
                else -> RelayState.Offline
            }
            if (_state.value != RelayState.Offline) return@synchronized
            val pause = 1_000L shl minOf(failures++, 6)
            retry = scope.launch {
                delay(pause)
                synchronized(this@RelayClient) { if (pairing == p && socket == null) connect(p) }
            }
        }
    }

    private fun serve(text: String): JsonObject {
        val frame = Json.parseToJsonElement(text).jsonObject
        fun str(key: String) = (frame[key] as? JsonPrimitive)?.content.orEmpty()
        val response = runCatching {
            handler(
                HttpRequest(
                    method = str("method"),
                    path = str("path"),
                    query = str("query"),
                    headers = (frame["headers"] as? JsonObject).orEmpty()
                        .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k.lowercase() to it.content } }.toMap(),
                    body = Base64.getDecoder().decode(str("body")),
                ),
            )
        }.getOrElse { RemoteTaskApi.error(400, "bad_request", "Malformed relay request") }
        return buildJsonObject {
            put("id", frame["id"] ?: JsonPrimitive(""))
            put("status", response.status)
            putJsonObject("headers") {
                response.contentType?.let { put("Content-Type", it) }
                response.headers.forEach { (k, v) -> put(k, v) }
            }
            put("body", Base64.getEncoder().encodeToString(response.body))
        }
    }

    private companion object {
        const val PROTOCOL = "1"
    }
}
