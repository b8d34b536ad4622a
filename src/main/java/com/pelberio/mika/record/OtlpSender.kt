/*
 * Uploads a trace archive to an OTLP/HTTP traces endpoint as a protobuf POST and turns the
 * collector's reply into an OtlpReceipt. endpoint and validHeader check the user's address and the
 * optional auth header, and send checks both again before writing the archive, without inputs,
 * into memory. HTTPS URLs use the shared client, and other URLs pass only for local hosts and use
 * localClient. The OkHttp callback is bridged into the coroutine, and cancelling the coroutine
 * cancels the call.
 */
package com.pelberio.mika.record

import com.pelberio.mika.core.net.LocalHosts
import com.pelberio.mika.core.trace.TraceArchive

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

object OtlpSender {
    private val protobuf = "application/x-protobuf".toMediaType()
    /**
     * With no redirects or retries, each request reaches only the validated URL, once, and a call
     * is capped at 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    // Used for non-HTTPS endpoints: connects without a proxy and only to
    // loopback or local addresses.
    private val localClient = client.newBuilder()
        .proxy(Proxy.NO_PROXY)
        .dns(object : Dns {
            // Keeps only loopback or LocalHosts-local addresses, first stripping any IPv6 scope
            // suffix after '%'. If no address remains, the lookup fails.
            override fun lookup(hostname: String) =
                Dns.SYSTEM.lookup(hostname).filter { address ->
                    address.isLoopbackAddress ||
                        LocalHosts.isLocal(address.hostAddress.orEmpty().substringBefore('%'))
                }.ifEmpty { throw UnknownHostException("Local address required") }
        })
        .build()
    /**
     * Matches an HTTP token, the set of characters allowed in header field names.
     */
    private val headerName = Regex("[!#$%&'*+.^_`|~0-9a-zA-Z-]+")
    /**
     * Lowercased names the caller may not set, because they control framing, routing, negotiation
     * or credentials.
     */
    private val reserved = setOf(
        "host", "content-length", "content-type", "content-encoding",
        "transfer-encoding", "connection", "proxy-connection", "proxy-authorization",
        "accept", "accept-encoding", "te", "trailer", "upgrade", "expect", "cookie"
    )

    /**
     * Returns null for URLs that carry credentials or a fragment, and for non-HTTPS URLs to a
     * non-local host, such as http to a public address.
     */
    fun endpoint(text: String) = text.trim().toHttpUrlOrNull()
        ?.takeIf {
            it.username.isEmpty() && it.password.isEmpty() && it.fragment == null &&
                (it.isHttps || LocalHosts.isLocal(it.host))
        }

    /**
     * An empty value means no header is sent, so it passes with any name. Otherwise the name must
     * be an unreserved token and the value must be non-blank printable ASCII or tabs.
     */
    fun validHeader(name: String, value: String) = value.isEmpty() || (
        headerName.matches(name) && name.lowercase() !in reserved &&
            !value.isBlank() && value.all { it in ' '..'~' || it == '\t' }
        )

    suspend fun send(
        archive: TraceArchive,
        address: String,
        name: String,
        value: String
    ): OtlpReceipt = withContext(Dispatchers.IO) {
        val url = requireNotNull(endpoint(address)) { "Invalid traces endpoint" }
        require(validHeader(name, value)) { "Invalid authentication header" }
        val output = ByteArrayOutputStream()
        // The whole archive is buffered, so contentLength is exact and writeTo only copies bytes.
        archive.save(output, includeBody = false)
        val body = output.toByteArray()
        val request = Request.Builder()
            .url(url)
            .header("Accept", protobuf.toString())
            .apply { if (value.isNotEmpty()) header(name, value) }
            .post(object : RequestBody() {
                override fun contentType() = protobuf
                override fun contentLength() = body.size.toLong()
                override fun writeTo(sink: BufferedSink) {
                    sink.write(body)
                }

                // A one-shot body tells OkHttp not to send it a second time.
                override fun isOneShot() = true
            })
            .build()
        val call = (if (url.isHttps) client else localClient).newCall(request)
        // The isActive checks skip resuming a continuation that is already cancelled.
        suspendCancellableCoroutine<OtlpReceipt> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        try {
                            val receipt = it.receipt()
                            if (continuation.isActive) continuation.resume(receipt)
                        } catch (exception: IOException) {
                            if (continuation.isActive) continuation.resumeWithException(exception)
                        }
                    }
                }
            })
        }
    }

    private fun Response.receipt(): OtlpReceipt {
        // A status other than 200 becomes HttpError rather than an exception.
        if (code != 200) return OtlpReceipt.HttpError(code)
        val responseBody = body ?: throw IOException("Missing acknowledgement")
        val type = responseBody.contentType()
        if (type?.type != protobuf.type || type.subtype != protobuf.subtype) {
            throw IOException("Invalid acknowledgement type")
        }
        val source = responseBody.source()
        // Reject acknowledgements larger than 64 KiB.
        if (source.request(65537)) throw IOException("Oversized acknowledgement")
        val exportResponse = ExportTraceServiceResponse.parseFrom(source.readByteArray())
        val partialReceipt = exportResponse.partialSuccess
        // A negative rejected-span count is malformed.
        if (partialReceipt.rejectedSpans < 0) throw IOException("Invalid acknowledgement")
        // Rejected spans take precedence over an error message; a message with zero rejections
        // gives AcceptedWithWarning.
        return when {
            partialReceipt.rejectedSpans > 0 -> OtlpReceipt.Rejected(partialReceipt.rejectedSpans)
            partialReceipt.errorMessage.isNotEmpty() -> OtlpReceipt.AcceptedWithWarning
            else -> OtlpReceipt.Accepted
        }
    }
}
