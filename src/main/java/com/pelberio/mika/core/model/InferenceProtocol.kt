package com.pelberio.mika.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The wire protocols a model endpoint can speak.
 *
 * The four wires differ in more than their field names: OpenAI's Chat
 * Completions carries the system prompt *inside* the message list and numbers
 * its usage flat, Anthropic pulls the system out and splits the cache tokens
 * three ways, Gemini is yet another dialect again. Everything protocol-specific
 * is therefore behind this enum.
 */
enum class InferenceProtocol(
    /** The provider label recorded for requests on this wire. */
    val provider: String,
    /** Where the system prompt goes (`null` when it rides in the message list). */
    val instruction: String?,
    /** The array the messages are nested in. */
    val messages: String,
) {
    Chat("openai_compatible", instruction = null, messages = "messages"),
    Responses("openai_compatible", instruction = "instructions", messages = "input"),
    Anthropic("anthropic", instruction = "system", messages = "messages"),
    Gemini("gcp.gemini", instruction = "systemInstruction", messages = "contents"),
    ;

    /**
     * Read the token counts the provider reported out of a response packet.
     *
     * Streamed responses may carry the usage inside a nested frame, so the
     * wrapping object is checked before the top level.
     */
    fun usageIn(packet: JsonObject): ReportedTokens? {
        // Absent keys, non-primitive values and values that do not read as an Int all come back as
        // null.
        fun n(obj: JsonObject, key: String): Int? = (obj[key] as? JsonPrimitive)?.intOrNull

        fun detail(obj: JsonObject, key: String, subKey: String): Int? =
            ((obj[key] as? JsonObject)?.get(subKey) as? JsonPrimitive)?.intOrNull

        // A packet with no usage object, or one whose usage field is not an object, reports no
        // counts at all.
        val usage = when (this) {
            Chat -> packet["usage"]
            // The nested frame is checked first; the top-level usage is the fallback.
            Anthropic -> (packet["message"] as? JsonObject)?.get("usage") ?: packet["usage"]
            Responses -> (packet["response"] as? JsonObject)?.get("usage") ?: packet["usage"]
            Gemini -> packet["usageMetadata"]
        } as? JsonObject ?: return null

        return when (this) {
            Chat -> {
                val hit = n(usage, "prompt_cache_hit_tokens")
                val miss = n(usage, "prompt_cache_miss_tokens")
                // Without prompt_tokens, the hit/miss split stands in for the total.
                val input = n(usage, "prompt_tokens") ?: if (hit != null && miss != null) hit + miss else null
                // cacheRead takes the larger cache count when both are present, e.g. hit 40 and
                // cached_tokens 32 gives 40. It is null when neither is present. With no
                // prompt_tokens, hit 30 and miss 70 give an input of 100.
                ReportedTokens(
                    billedInput = input,
                    output = n(usage, "completion_tokens"),
                    // The cache count may also sit under prompt_tokens_details.
                    cacheRead = listOfNotNull(hit, detail(usage, "prompt_tokens_details", "cached_tokens")).maxOrNull(),
                )
            }
            Anthropic -> {
                // Input is the sum of uncached, cache-read and cache-write tokens.
                val cacheRead = n(usage, "cache_read_input_tokens")
                // billedInput is null whenever input_tokens is absent, even if cache counts are
                // present. Otherwise, e.g., 10 uncached + 500 read + 200 written = 710.
                ReportedTokens(
                    billedInput = n(usage, "input_tokens")?.let {
                        it + (cacheRead ?: 0) + (n(usage, "cache_creation_input_tokens") ?: 0)
                    },
                    output = n(usage, "output_tokens"),
                    cacheRead = cacheRead,
                )
            }
            Responses -> {
                ReportedTokens(
                    billedInput = n(usage, "input_tokens"),
                    output = n(usage, "output_tokens"),
                    cacheRead = detail(usage, "input_tokens_details", "cached_tokens"),
                )
            }
            Gemini -> {
                val candidates = n(usage, "candidatesTokenCount")
                val thoughts = n(usage, "thoughtsTokenCount")
                // Output counts reasoning too: 120 candidate + 300 thought tokens gives 420. It is
                // null only when both are absent.
                ReportedTokens(
                    billedInput = n(usage, "promptTokenCount"),
                    output = if (candidates != null || thoughts != null) {
                        (candidates ?: 0) + (thoughts ?: 0)
                    } else {
                        null
                    },
                    cacheRead = n(usage, "cachedContentTokenCount"),
                )
            }
        }
    }
}
