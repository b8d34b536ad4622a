package com.pelberio.mika.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Anthropic thinking blocks kept for replay: the signature (or redacted data) is stored in
 * [Part.Thinking.opaque] tagged with the endpoint that issued it, and replayed only there.
 */
internal object SignedThinking {
    private const val SIGNED = "anthropic-signed:"
    private const val REDACTED = "anthropic-redacted:"

    fun signed(endpoint: String, signature: String): String = "$SIGNED$endpoint\n$signature"

    fun redacted(endpoint: String, data: String): String = "$REDACTED$endpoint\n$data"

    /** The block to send back to [endpoint]; null when [p] was not issued there. */
    fun block(p: Part.Thinking, endpoint: String): JsonObject? {
        val opaque = p.opaque ?: return null
        opaque.removePrefix("$SIGNED$endpoint\n").takeIf { it != opaque && it.isNotEmpty() }?.let { sig ->
            return buildJsonObject { put("type", "thinking"); put("thinking", p.text); put("signature", sig) }
        }
        opaque.removePrefix("$REDACTED$endpoint\n").takeIf { it != opaque && it.isNotEmpty() }?.let { data ->
            return buildJsonObject { put("type", "redacted_thinking"); put("data", data) }
        }
        return null
    }
}
