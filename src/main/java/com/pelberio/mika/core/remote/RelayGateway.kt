package com.pelberio.mika.core.remote

import java.io.IOException

import kotlin.collections.setOf
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Pairs the phone with a relay gateway and lets it remove itself. The relay hands back the
 * per-device bearer token and the MCP endpoint. Failures are mapped to a small [Failure] that
 * only records whether the gateway rejected the credentials.
 */
class RelayGateway(
    val url: okhttp3.HttpUrl,
    private val http: OkHttpClient,
) {
    suspend fun pair(code: String): RelayPairing {
        // A code outside 8..64 characters throws IllegalArgumentException before any request is
        // made.
        require(code.length in 8..64)
        val request = Request.Builder()
            .url(url.newBuilder().encodedPath("/pair").build())
            .post(Json.encodeToString(PairRequest(code)).toRequestBody(MEDIA_TYPE))
            .build()
        val response = exchange(request)
        // Malformed or unexpected JSON surfaces as Failure, not as a serialization exception.
        val pairing = runCatching { Json.decodeFromString<PairResponse>(response) }.getOrElse {
            throw Failure()
        }
        // Both the token format and the MCP endpoint must match before the pairing is accepted.
        if (!pairing.deviceToken.matches(TOKEN_PATTERN) || pairing.mcpUrl != url.newBuilder().encodedPath("/mcp").build().toString()) {
            throw Failure()
        }
        return RelayPairing(gateway = url.toString(), deviceToken = pairing.deviceToken)
    }

    /** Removes this installation's relay credential. A 401 means it is already gone. */
    suspend fun unpair(deviceToken: String) {
        exchange(
            request = Request.Builder()
                .url(url.newBuilder().encodedPath("/device").build())
                .header("Authorization", "Bearer $deviceToken")
                .delete()
                .build(),
            acceptRevoked = true,
        )
    }

    private suspend fun exchange(
        request: Request,
        acceptRevoked: Boolean = false,
    ): String = suspendCancellableCoroutine { cont ->
        val call = http.newCall(request)
        // Cancelling the call makes OkHttp report onFailure; each resume checks isActive, so a
        // cancelled or already resumed continuation is not resumed again.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(Failure())
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                response.use {
                    try {
                        // With acceptRevoked, a 401 means the credential is already revoked and counts as success.
                        if (acceptRevoked && it.code == 401) {
                            if (cont.isActive) cont.resume("")
                            return@use
                        }
                        if (!it.isSuccessful || (it.body?.contentLength() ?: 0L) > RESPONSE_LIMIT) {
                            // A declared length of -1 (unknown) passes this check and is bounded
                            // below. Redirects are not followed, so a 3xx also fails here.
                            throw Failure(unauthorized = it.code == 401 || it.code == 403)
                        }
                        // request(RESPONSE_LIMIT + 1) buffers at most 16,385 bytes and is true
                        // only if that many arrive, so a body over 16,384 bytes fails before it is
                        // read in full.
                        val source = it.body?.source()
                        // A chunked response has unknown length, so bound the bytes actually allowed in memory.
                        if (source?.request(RESPONSE_LIMIT + 1) == true) throw Failure()
                        val body = source?.readUtf8().orEmpty()
                        if (body.length > RESPONSE_LIMIT) throw Failure()
                        if (cont.isActive) cont.resume(body)
                    } catch (e: Exception) {
                        // Any other exception becomes a plain Failure, so callers only ever see
                        // Failure.
                        if (cont.isActive) cont.resumeWithException(e as? Failure ?: Failure())
                    }
                }
            }
        })
    }

    class Failure(val unauthorized: Boolean = false) : IOException("Remote gateway request failed")

    companion object {
        private val MEDIA_TYPE = "application/json".toMediaType()
        /**
         * 43 base64url characters without padding encode 32 bytes.
         */
        private val TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{43}")
        private const val RESPONSE_LIMIT = 16_384L
        /** Accepts a bare HTTPS origin, or a loopback HTTP origin when [allowLoopbackHttp] is set. */
        fun parse(raw: String, allowLoopbackHttp: Boolean = false): okhttp3.HttpUrl {
            val parsed = raw.trim().toHttpUrl()
            // Only a bare origin passes. Malformed input already threw IllegalArgumentException in
            // toHttpUrl.
            require(parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.query == null && parsed.fragment == null && parsed.encodedPath == "/") {
                "Use an HTTPS gateway origin"
            }
            // && binds tighter than ||. Only the literal loopback addresses qualify, so
            // "localhost" over HTTP is rejected.
            require(parsed.isHttps || allowLoopbackHttp && parsed.host in setOf("127.0.0.1", "::1") && parsed.scheme == "http") {
                "Use HTTPS"
            }
            return parsed
        }

        /** Client that follows no redirects and limits each call to 20 seconds. */
        fun http(): OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(java.time.Duration.ofSeconds(20))
            .build()
    }
}
