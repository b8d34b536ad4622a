/*
 * Runs OkHttp requests as suspending calls by bridging the enqueue callback to coroutine
 * resumption, and cancels the network call when the coroutine is cancelled. It has a whole-body
 * path and a path that reads a Server-Sent Events stream line by line. Tracing is recorded only
 * when the request carries an InferenceRequest tag, the coroutine context holds a TraceCall, and
 * sending returns an attempt. The attempt then gets the HTTP status first, then the body text or
 * each event, and the trace is finished with "error" on a non-2xx reply. The 407 check comes after
 * this recording on every path, so a traced 407 is recorded before the throw.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.net.ProxyFailure
import com.pelberio.mika.core.trace.TraceCall
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 供各适配器共用的请求执行与 SSE 解析。全程协程非阻塞；
 * 取消通过 [okhttp3.Call.cancel] 传播（协程取消即中断网络）。
 */
object HttpSupport {

    /**
     * 统一的非流式调用入口：若请求带 [InferenceRequest] tag 且调用上下文带 trace，
     * 则登记 sending 并绑定 attempt，把 HTTP status 与 2xx 原文交给 attempt；
     * 否则行为与 [executeRaw] 一致。407 一律抛 [ModelError.Proxy]。
     */
    suspend fun execute(http: OkHttpClient, req: Request): RawResponse {
        val ir = req.tag(InferenceRequest::class.java)
        if (ir == null) {
            val raw = executeRaw(http, req, attempt = null)
            requireProxyAccepted(raw)
            return raw
        }
        // Both fallbacks still run the 407 check, so untraced calls surface proxy authentication
        // the same way as traced ones.
        val trace = coroutineContext[TraceCall.Key] ?: return executeRaw(http, req, attempt = null).also { requireProxyAccepted(it) }
        val attempt = trace.sending(ir) ?: return executeRaw(http, req, attempt = null).also { requireProxyAccepted(it) }
        val raw = executeRaw(http, req, attempt)
        // 2xx 且 body 非空 → 原文交给 attempt，并把 packet 回调绑到响应上；
        // 2xx 空 body 跳过 packet。
        // 非 2xx → trace 以 error 收束。
        if (raw.status in 200..299) {
            if (raw.body.isNotEmpty()) {
                // The attempt receives the complete 2xx text once, and the returned copy carries
                // attempt::packet as onPacket.
                attempt.packet(raw.body)
                requireProxyAccepted(raw)
                return raw.copy(onPacket = attempt::packet)
            }
            requireProxyAccepted(raw)
            return raw
        }
        // This runs before the 407 check, so a traced 407 first closes the trace as "error" and
        // then throws ModelError.Proxy.
        trace.finish("error", null)
        requireProxyAccepted(raw)
        return raw
    }

    /** 407 是代理要求认证：抛类型化的代理失败。 */
    private fun requireProxyAccepted(raw: RawResponse) {
        if (raw.status == 407) throw ModelError.Proxy(ProxyFailure.AuthFailed)
    }

    /**
     * If NetProxy.failure gives a non-null classification, the IOException is wrapped as a proxy
     * error; if it gives null, the IOException becomes a plain network error.
     */
    fun networkError(http: OkHttpClient, req: Request, e: IOException): ModelError {
        return NetProxy.failure(http, req.url, e)
            ?.let { ModelError.Proxy(it, e) } ?: ModelError.Network(e)
    }

    /**
     * [send] lambda 收到 attempt；请求无 tag、上下文无 trace 或未登记 sending 时为 null。
     */
    private suspend inline fun observe(
        req: Request,
        send: (TraceCall.Attempt?) -> RawResponse,
    ): RawResponse {
        val ir = req.tag(InferenceRequest::class.java)
            ?: return send(null)
        val trace = coroutineContext[TraceCall.Key]
            ?: return send(null)
        val attempt = trace.sending(ir) ?: return send(null)
        return send(attempt)
    }

    /**
     * 发送一次非流式请求并读出完整 body；协程取消即取消 [Call]。
     * 网络失败转成 [networkError]，读 body 失败转成 [ModelError.Network]。
     */
    private suspend fun executeRaw(
        http: OkHttpClient,
        req: Request,
        attempt: TraceCall.Attempt?,
    ): RawResponse = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        // Cancelling the call makes OkHttp fail the call, which can reach onFailure after
        // cancellation; the isActive checks below keep the continuation from being resumed again.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(networkError(http, req, e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early return after a failed
                // body read.
                response.use { r ->
                    // 先记录 HTTP status，再读 body：读 body 失败时 attempt 仍带 httpStatus
                    attempt?.httpStatus(r.code)
                    val raw = try {
                        RawResponse(
                            status = r.code,
                            retryAfter = r.header("retry-after"),
                            body = r.body?.string() ?: "",
                        )
                    } catch (e: IOException) {
                        if (cont.isActive) cont.resumeWithException(ModelError.Network(e))
                        // This return exits onResponse from inside the inline use block, so the
                        // success resume below is skipped once an exception has been delivered.
                        return
                    }
                    if (cont.isActive) cont.resume(raw)
                }
            }
        })
    }

    /**
     * 发送一次请求，把 **SSE** 的每个事件（多行 data 以换行拼接）交给 [onEvent]。
     * - 非 2xx：整段 body 放进 [RawResponse.body] 返回。
     * - 2xx 且 Content-Type 为 `application/json`：不解析 SSE，JSON body 原样放进 [RawResponse.body]。
     * - 其余 2xx 按 SSE 逐行读取；一个事件都没有且 Content-Type 不是 event-stream 时抛
     *   [ModelError.BadResponse]。
     *
     * 带 trace 时的记录方式与 [execute] 相同；407 一律抛 [ModelError.Proxy]。
     */
    suspend fun stream(
        http: OkHttpClient,
        req: Request,
        onEvent: (String) -> Unit,
    ): RawResponse {
        // This uses the same three-step fallback as execute: no tag, no trace in the context, or a
        // null from sending all stream without an attempt.
        val ir = req.tag(InferenceRequest::class.java)
            ?: return streamRaw(http, req, attempt = null, onEvent).also { requireProxyAccepted(it) }
        val trace = coroutineContext[TraceCall.Key]
            ?: return streamRaw(http, req, attempt = null, onEvent).also { requireProxyAccepted(it) }
        val attempt = trace.sending(ir) ?: return streamRaw(http, req, attempt = null, onEvent).also { requireProxyAccepted(it) }
        val raw = streamRaw(http, req, attempt, onEvent)
        if (raw.status in 200..299) {
            // Only the JSON branch of streamRaw fills the body on a 2xx reply; the SSE branch
            // returns "", and its events have already gone to the attempt one by one.
            if (raw.body.isNotEmpty()) { // 2xx 的 JSON 响应
                attempt.packet(raw.body)
                requireProxyAccepted(raw)
                return raw.copy(onPacket = attempt::packet)
            }
            requireProxyAccepted(raw)
            return raw // stream body 由 onEvent 消费
        }
        // 非 2xx：不上绑 packet，trace 以 error 收束
        trace.finish("error", null)
        requireProxyAccepted(raw)
        return raw
    }

    /** 执行网络请求与 SSE 解析；协程取消即取消 [Call]。 */
    private suspend fun streamRaw(
        http: OkHttpClient,
        req: Request,
        attempt: TraceCall.Attempt?,
        onEvent: (String) -> Unit,
    ): RawResponse = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(networkError(http, req, e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    // 先记录 HTTP status
                    attempt?.httpStatus(r.code)
                    try {
                        // 非 2xx：原文整段返回给调用方
                        if (r.code !in 200..299) {
                            // Error bodies are read whole, so the caller can inspect both the text
                            // and the retry-after value.
                            val raw = RawResponse(
                                status = r.code,
                                retryAfter = r.header("retry-after"),
                                body = r.body?.string() ?: "",
                            )
                            if (cont.isActive) cont.resume(raw)
                            return
                        }
                        val ct = r.header("Content-Type")
                        // Matching uses contains, so "application/json; charset=utf-8" also takes
                        // this branch, and the body bypasses SSE parsing.
                        if (ct != null && ct.contains("application/json", ignoreCase = true)) {
                            if (cont.isActive) cont.resume(
                                RawResponse(
                                    status = r.code,
                                    retryAfter = r.header("retry-after"),
                                    body = r.body?.string() ?: "",
                                ),
                            )
                            return
                        }
                        // This BadResponse is raised inside the try; the catch below passes it
                        // through unchanged because it is not an IOException.
                        val src = r.body?.source()
                            ?: throw ModelError.BadResponse("流式响应没有内容")
                        // 多行 SSE data 以 LF 拼接成一个事件，空行为事件边界
                        val data = ArrayList<String>()
                        // This counts only dispatched, non-empty events and is used after the loop
                        // to tell a real stream from a non-stream reply.
                        var events = 0
                        fun dispatch() {
                            if (data.isNotEmpty()) {
                                events++
                                val block = data.joinToString("\n")
                                // 每个事件先交给 attempt，再交给 onEvent
                                attempt?.packet(block)
                                onEvent(block)
                                data.clear()
                            }
                        }
                        // Checking isActive on each line stops reading soon after cancellation;
                        // readUtf8Line returns null at end of stream.
                        while (cont.isActive) {
                            val line = src.readUtf8Line() ?: break
                            when {
                                // A blank line closes the current event; a blank line with no
                                // collected data dispatches nothing.
                                line.isEmpty() -> dispatch()
                                // Lines such as "event:", "id:" or ":" comments are ignored. For
                                // example, "data: {\"a\":1}" yields {"a":1}, "data:x" yields x,
                                // and only one leading space is removed.
                                line.startsWith("data:") -> {
                                    data += line.removePrefix("data:").removePrefix(" ")
                                }
                            }
                        }
                        // 循环可能因取消而退出，此时不再收尾
                        if (cont.isActive) {
                            // This flushes a final event when the stream ends without a trailing
                            // blank line.
                            dispatch()
                            // 一个事件都没有且 Content-Type 不是 SSE：上游返回的不是流式内容，
                            // 抛错并附上 Content-Type 原文
                            val ctSse = r.header("Content-Type")
                                ?.contains("event-stream", ignoreCase = true) == true
                            // For example, text/plain with at least one data line is accepted, and
                            // text/event-stream with zero events still returns normally with an
                            // empty body.
                            if (events == 0 && !ctSse) {
                                throw ModelError.BadResponse(
                                    "返回的不是流式内容(Content-Type: ${r.header("Content-Type") ?: ""})",
                                )
                            }
                            // The empty body tells stream that the content was delivered through
                            // onEvent.
                            cont.resume(
                                RawResponse(r.code, r.header("retry-after"), ""),
                            )
                        }
                    } catch (e: Exception) {
                        // Read failures become ModelError.Network directly, without the proxy
                        // classification that networkError applies to connection failures.
                        if (cont.isActive) cont.resumeWithException(
                            if (e is IOException) ModelError.Network(e) else e,
                        )
                    }
                }
            }
        })
    }

    /**
     * 解析 `Retry-After`(秒，可为小数)，换算成毫秒。
     * 缺失或解析失败返回 null。
     */
    fun retryAfterMs(header: String?): Long? {
        val seconds = header?.trim()?.toDoubleOrNull() ?: return null
        return (seconds * 1000).toLong()
    }
}
