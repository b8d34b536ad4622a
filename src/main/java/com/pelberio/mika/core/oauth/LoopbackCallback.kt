/*
 * Runs a one-shot local HTTP listener that receives an OAuth redirect. open binds a ServerSocket
 * to the loopback host with a backlog of 4, and the port is recorded in OwnListeningPorts. The
 * caller builds redirectUri from that port before starting authorization, then calls await. await
 * polls for connections and reads one request from each. It answers 404 for a wrong method or
 * path, 400 for a query that fails to decode or is rejected, and 200 with the page body for the
 * first accepted query, whose parameters it returns. close unregisters the port and closes the
 * socket, which also makes a pending accept fail so await returns null.
 */
package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.adb.OwnListeningPorts
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 一次性回調接收器：起一個綁定 loopback 的本機 HTTP 伺服器，接收 OAuth
 * 廠商在使用者同意後以 GET 重導到 `/auth/callback?code=&state=` 的請求。
 *
 * 僅綁 loopback：請求來自手機自身瀏覽器，不需外網可達。逾時或 server
 * 被關閉時以 null 回傳。
 */
class LoopbackCallback private constructor(
    private val server: ServerSocket,
) : Closeable {

    init {
        // 登記自身監聽的 port，關閉時移除。
        OwnListeningPorts.add(server.localPort)
    }

    /** 實際監聽的 port（傳 0 時由 OS 配置）。 */
    val port: Int get() = server.localPort

    /** 以 [host] 組出 OAuth authorize 的 `redirect_uri`。 */
    fun redirectUri(host: String): String = "http://$host:$port$PATH"

    /** OAuth authorize 的 `redirect_uri`（loopback host，[HOST]）。 */
    val redirectUri: String get() = redirectUri(HOST)

    /**
     * 等待一次回調並回傳其 query 參數；逾時（[timeoutMs]）或 server 被關閉
     * 回傳 null（流程中斷）。被取消時拋 CancellationException。
     *
     * [accept] 決定此連線是否為期待的回調（OAuth `state` 驗證）：不符者
     * 回 400 並繼續等待，不佔掉一次性 server。
     *
     * [page] 產生瀏覽器分頁回應內容（收到 query 後即回 200），於送出
     * 回應前準備完成。
     */
    suspend fun await(
        timeoutMs: Long,
        accept: (Map<String, String>) -> Boolean = { true },
        page: suspend (params: Map<String, String>) -> String,
    ): Map<String, String>? = withContext(Dispatchers.IO) {
        // The deadline uses wall-clock time, and each accept blocks for at most POLL_MS, so the
        // timeout and cancellation are checked about every 300 ms; for example, timeoutMs = 60000
        // allows roughly 200 polls.
        val deadline = System.currentTimeMillis() + timeoutMs
        server.soTimeout = POLL_MS
        while (System.currentTimeMillis() < deadline) {
            ensureActive()        // 協作取消：被取消時拋 CancellationException
            val socket = try {
                server.accept()
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: IOException) {
                return@withContext null  // server 被關閉
            }
            socket.use { sock ->
                sock.soTimeout = READ_TIMEOUT_MS
                // ISO-8859-1 maps each byte to one char, so percent-encoded bytes reach parseQuery
                // unchanged, and UTF-8 decoding happens only there. A client that stays silent
                // past READ_TIMEOUT_MS makes readLine throw, which ends this connection and
                // resumes polling.
                val reader = BufferedReader(
                    InputStreamReader(sock.getInputStream(), Charsets.ISO_8859_1), 8192)
                // 讀不到請求行時不回應，直接關閉連線。
                val requestLine = (try { reader.readLine() } catch (_: IOException) { null })
                    ?: return@use
                // 排空請求標頭（回應後即關）。
                while (true) {
                    // A read failure while draining headers is treated as the end of the headers.
                    val line = try { reader.readLine() } catch (_: IOException) { null }
                    if (line.isNullOrEmpty()) break
                }
                // 非 GET 或路徑不符的請求回 404。
                val parts = requestLine.split(' ')
                // For "GET /auth/callback?code=a&state=b HTTP/1.1", target is
                // "/auth/callback?code=a&state=b" and path is "/auth/callback".
                val target = parts.getOrNull(1).orEmpty()
                val path = target.substringBefore('?')
                if (parts.firstOrNull() != "GET" || path != PATH) {
                    respond(sock.getOutputStream(), 404, "Not Found", "text/plain",
                        "Not Found")
                    return@use
                }
                // With no '?', the query is "", which yields an empty map that is still passed to
                // accept.
                val params = runCatching { parseQuery(target.substringAfter('?', "")) }
                    .getOrNull()  // 畸形百分號編碼與 state 不符同樣回 400
                if (params != null && accept(params)) {
                    val body = page(params)       // 必須在 200 送出前完成
                    respond(sock.getOutputStream(), 200, "", "text/html; charset=utf-8", body)
                    // Returning from inside use still closes the socket after the 200 response is
                    // written.
                    return@withContext params
                }
                // After a 400, the loop keeps waiting for further connections until the deadline.
                respond(sock.getOutputStream(), 400, "Bad Request", "text/plain", "Bad Request")
            }
        }
        // Reached only when the deadline passes without an accepted callback.
        null
    }

    override fun close() {
        OwnListeningPorts.remove(server.localPort)
        runCatching { server.close() }
    }

    /**
     * Content-Length counts UTF-8 bytes rather than chars; a body of "é" gives 2. Write failures
     * are ignored, so await's outcome does not depend on the browser receiving the page.
     */
    private fun respond(out: OutputStream, code: Int, reason: String, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code $reason\r\nContent-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\nCache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        runCatching {
            out.write(head.toByteArray(Charsets.ISO_8859_1))
            out.write(bytes)
            out.flush()
        }
    }

    companion object {
        /** authorize URL 的 redirect_uri 與監聽位址所用的 loopback host。 */
        const val HOST = "localhost"

        /**
         * Used both to build redirectUri and to match incoming request paths, so the two always
         * agree.
         */
        const val PATH = "/auth/callback"
        private const val POLL_MS = 300
        private const val READ_TIMEOUT_MS = 5_000

        /**
         * [port] = 0 由 OS 配置，固定 port 亦可。**必須於啟動授權流程前
         * 呼叫**——port 在產生 redirect_uri 時即被使用。
         */
        fun open(port: Int = 0): LoopbackCallback {
            val server = ServerSocket(port, 4, InetAddress.getByName(HOST))
            return LoopbackCallback(server)
        }

        @Throws(java.io.UnsupportedEncodingException::class)
        fun parseQuery(query: String): Map<String, String> =
            query.split('&').filter { it.isNotEmpty() }
                .associate { pair ->
                    val key = pair.substringBefore('=')
                    // A pair without '=' gets an empty value, so "code=a%20b&flag" gives {code="a
                    // b", flag=""}. With duplicate keys the last one wins, and URLDecoder also
                    // turns '+' into a space.
                    val value = pair.substringAfter('=', "")
                    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                }
    }
}
