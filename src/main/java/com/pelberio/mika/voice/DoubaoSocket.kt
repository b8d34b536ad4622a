package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** One WebSocket connection to Doubao's streaming recognition ([DoubaoProtocol] packets both ways). */
class DoubaoSocket private constructor() : WebSocketListener() {
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    val incoming: ReceiveChannel<ByteArray> = frames
    private val opened = CompletableDeferred<Unit>()
    private lateinit var ws: WebSocket

    suspend fun send(bytes: ByteArray) {
        if (!ws.send(bytes.toByteString())) throw IOException("ASR socket closed")
    }

    fun close() {
        ws.close(1000, null)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.trySend(bytes.toByteArray()) }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        frames.close()
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A handshake the service refuses for its credentials is the service's answer, not a lost connection.
        val error = if (response?.code == 401 || response?.code == 403) ModelError.Auth() else IOException(t)
        opened.completeExceptionally(error)
        frames.close(error)
    }

    companion object {
        /** Opens the socket; suspends until the server has accepted it. */
        suspend fun open(http: OkHttpClient, credentials: DoubaoCredentials, resourceId: String): DoubaoSocket {
            val request = Request.Builder()
                .url(System.getProperty("mika.doubao.endpoint") ?: DoubaoProtocol.ENDPOINT)
                .header("X-Api-Resource-Id", resourceId)
                .header("X-Api-Connect-Id", UUID.randomUUID().toString())
                .apply {
                    // The new console issues one API key; the legacy one an app id with its access key.
                    if (credentials.apiKey.isNotBlank()) header("X-Api-Key", credentials.apiKey)
                    else header("X-Api-App-Key", credentials.appId).header("X-Api-Access-Key", credentials.accessKey)
                }
                .build()
            val socket = DoubaoSocket()
            socket.ws = http.newWebSocket(request, socket)
            try {
                socket.opened.await()
            } catch (e: Throwable) {
                socket.ws.cancel()
                throw e
            }
            return socket
        }
    }
}
