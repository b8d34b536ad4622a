package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.coroutineContext

/** A model request marked as inference, for trace capture; [payload] is the JSON body sent. */
class InferenceRequest(val protocol: InferenceProtocol, body: JsonObject, val provider: String) {
    val payload: JsonObject = body
}

/**
 * POST a JSON payload to a model endpoint and mark it as inference.
 *
 * The marker is attached only where a [TraceCall] is in the coroutine context.
 *
 * [provider] is a lambda so call sites can decide it per request; it defaults
 * to the protocol's.
 */
internal suspend inline fun Request.Builder.postInference(
    protocol: InferenceProtocol,
    payload: JsonObject,
    provider: () -> String = { protocol.provider },
): Request.Builder {
    val builder = this
    // Without a TraceCall the request goes out untagged, and provider() is never invoked.
    if (coroutineContext[TraceCall.Key] != null) {
        builder.tag(
            InferenceRequest::class.java,
            InferenceRequest(protocol = protocol, body = payload, provider = provider()),
        )
    }
    // The body is the same payload that was recorded in the tag.
    return builder.post(payload.toString().toRequestBody("application/json".toMediaType()))
}
