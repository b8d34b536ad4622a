/*
 * Turns a WAV recording into text by posting it to a configured provider in one of several request
 * shapes, then reading the transcript out of the reply. transcribe builds the request for the
 * chosen TranscribeMethod through builder, sends it with ModelHttp.send, maps a failed status to a
 * Gemini-style or OpenAI-style ModelError, and passes the body to parse, which reads the reply
 * shape of that same method. detect calls transcribe once per candidate method on a silent clip
 * and keeps the first that succeeds, so a method should be known before real speech is sent. The
 * companion helpers filter models by name tokens and providers by kind and sign-in.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelHttp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig.Kind
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Speech-to-text over the provider's own model. [detect] finds which request form a model
 * accepts; [transcribe] sends a recording in that form.
 *
 * The OpenAI route (`/audio/transcriptions`, multipart) is the standard; Gemini uses
 * `generateContent` with the clip base64-inlined.
 */
class Transcriber(
    private val http: OkHttpClient,
    private val headers: Map<String, String> = emptyMap(),
) {
    /**
     * Used only by parse to read reply bodies into a JSON tree.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Transcribes [wav] to text. [language] is an optional hint.
     */
    suspend fun transcribe(
        p: Provider,
        key: String?,
        model: String,
        method: TranscribeMethod,
        wav: ByteArray,
        language: String?,
    ): String {
        val base = p.baseUrl.trim().trimEnd('/')
        // The provider kind, not the method, picks the auth header in builder and the error mapper
        // used after a failed reply.
        val gemini = p.kind == Kind.Gemini

        val req = when (method) {
            TranscribeMethod.AudioTranscriptions -> {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "audio.wav", wav.toRequestBody("audio/wav".toMediaType()))
                    .addFormDataPart("model", model)
                    .apply { if (!language.isNullOrBlank()) addFormDataPart("language", language) }
                    .build()
                // The language field is added only for a non-blank hint; detect passes null, so
                // its probes never carry one.
                builder("$base/audio/transcriptions", key, gemini).post(body).build()
            }
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly,
            -> {
                // ChatInputAudio sends bare base64, while ChatInputAudioUri and ChatInputAudioOnly
                // wrap it as a data URI. These are alternative shapes for servers that read the
                // field differently.
                val data = if (method == TranscribeMethod.ChatInputAudio) base64(wav)
                else "data:audio/wav;base64,${base64(wav)}"
                val body = buildJsonObject {
                    put("model", model)
                    // With streaming off, the reply comes back as one JSON object that parse can
                    // read.
                    put("stream", false)
                    putJsonArray("messages") {
                        addJsonObject {
                            put("role", "user")
                            putJsonArray("content") {
                                addJsonObject {
                                    put("type", "input_audio")
                                    putJsonObject("input_audio") {
                                        put("data", data)
                                        put("format", "wav")
                                    }
                                }
                                // ChatInputAudioOnly sends the audio part alone; the other two
                                // chat forms add the instruction as a text part after the audio.
                                if (method != TranscribeMethod.ChatInputAudioOnly) {
                                    addJsonObject {
                                        put("type", "text")
                                        put("text", INSTRUCTION)
                                    }
                                }
                            }
                        }
                    }
                }
                builder("$base/chat/completions", key, gemini)
                    .post(body.toString().toRequestBody(JSON)).build()
            }
            TranscribeMethod.GeminiInline -> {
                val body = buildJsonObject {
                    putJsonArray("contents") {
                        addJsonObject {
                            putJsonArray("parts") {
                                addJsonObject {
                                    putJsonObject("inline_data") {
                                        put("mime_type", "audio/wav")
                                        put("data", base64(wav))
                                    }
                                }
                                addJsonObject { put("text", INSTRUCTION) }
                            }
                        }
                    }
                }
                // The model name goes into the path rather than the body, and the path adds v1beta
                // itself, so base is expected to stop before any version segment.
                builder("$base/v1beta/models/$model:generateContent", key, gemini)
                    .post(body.toString().toRequestBody(JSON)).build()
            }
        }

        // Any non-ok reply becomes a thrown ModelError. detect relies on its subtype to decide
        // whether to move on to the next form.
        val resp = ModelHttp.send(http, req)
        if (!resp.ok) {
            throw if (gemini) ModelHttp.geminiError(resp.status, resp.retryAfter, resp.body, model)
            else ModelHttp.openAiError(resp.status, resp.retryAfter, resp.body, model)
        }
        return parse(method, resp.body)
    }

    /**
     * Finds which form this model hears, by trying each on a clip of silence. Dedicated
     * transcription first, then the chat input-audio forms; Gemini providers only have the
     * inline form.
     */
    suspend fun detect(p: Provider, key: String?, model: String): TranscribeMethod {
        // Order matters, because detect returns the first form that works. A server that accepts
        // the dedicated endpoint therefore always gets AudioTranscriptions.
        val order = if (p.kind == Kind.Gemini) listOf(TranscribeMethod.GeminiInline)
        else listOf(
            TranscribeMethod.AudioTranscriptions,
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly,
        )
        val probe = Wav.silence(1000)
        var lastError: ModelError? = null
        for (m in order) {
            try {
                // The transcript of the probe is discarded; only whether the call succeeds
                // matters. A 200 reply in the wrong shape still fails here, because parse throws
                // BadResponse.
                transcribe(p, key, model, m, probe, null)
                return m
            } catch (e: ModelError) {
                lastError = e
                // Any other error, such as a rejected key, is rethrown at once instead of trying
                // the remaining forms.
                if (triesNext(e)) continue
                throw e
            }
        }
        // The loop ends only after every form failed with a retryable error, so lastError holds
        // the last one; the fallback covers an empty list.
        throw lastError ?: ModelError.BadResponse("no method")
    }

    // A missing model or an unreadable reply means "wrong call, try the next form"; any other
    // error would hit the other forms too, so the real error goes through.
    private fun triesNext(e: ModelError): Boolean =
        e is ModelError.ModelNotFound || e is ModelError.BadResponse

    /**
     * The constructor headers are set first, so an entry with the same name is replaced when the
     * key header is set. A null or empty key sends no auth header.
     */
    private fun builder(url: String, key: String?, gemini: Boolean): Request.Builder {
        val rb = Request.Builder().url(url)
        headers.forEach { (k, v) -> rb.header(k, v) }
        if (!key.isNullOrEmpty()) {
            if (gemini) rb.header("x-goog-api-key", key) else rb.header("Authorization", "Bearer $key")
        }
        return rb
    }

    private fun parse(method: TranscribeMethod, body: String): String {
        // A body that does not parse, or whose top level is not an object, becomes BadResponse
        // carrying its first 120 characters.
        val root = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: throw ModelError.BadResponse("not json: ${body.take(120)}")
        val text = when (method) {
            // This expects a reply like {"text": "hello"}; a missing or non-string text field
            // yields null and the error below.
            TranscribeMethod.AudioTranscriptions -> str(root, "text")
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly,
            -> {
                // This reads choices[0].message.content. A string is used as is, and an array
                // joins the string text fields of its object parts, skipping any without one.
                val content = (root["choices"] as? JsonArray)?.firstOrNull()?.let {
                    (it as? JsonObject)?.get("message")
                }?.let { (it as? JsonObject)?.get("content") }
                when (content) {
                    is JsonPrimitive -> content.contentOrNull
                    is JsonArray -> content.mapNotNull { (it as? JsonObject)?.let { o -> str(o, "text") } }
                        .joinToString("")
                    else -> null
                }
            }
            TranscribeMethod.GeminiInline -> {
                val cand = (root["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject
                val parts = (cand?.get("content") as? JsonObject)?.get("parts") as? JsonArray
                // With no first candidate the result is null and an error. A candidate without
                // parts gives "", which is returned as an empty transcript.
                if (cand == null) null
                else (parts ?: emptyList()).mapNotNull { (it as? JsonObject)?.let { o -> str(o, "text") } }
                    .joinToString("")
            }
        }
        // Surrounding whitespace is trimmed, so a reply of " hello\n" returns "hello".
        return text?.trim() ?: throw ModelError.BadResponse("no text field: ${body.take(120)}")
    }

    /**
     * This returns null for a missing key, a nested object or array, or a non-string primitive
     * such as 5.
     */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun base64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /**
     * looksLikeSpeech lowercases the id and splits it on runs of non-alphanumerics. For example,
     * "openai/Whisper-large-v3" gives openai, whisper, large and v3, and whisper matches. Tokens
     * match by prefix, so "speech2text" matches speech.
     */
    companion object {
        // Sent with GeminiInline and with the chat forms other than ChatInputAudioOnly.
        private const val INSTRUCTION = "Transcribe this recording word for word. Output only the transcript text."
        private val JSON = "application/json".toMediaType()

        // Name tokens that say speech-in.
        private val SPEECH_TOKENS = listOf("asr", "transcribe", "whisper", "paraformer", "sensevoice", "stt", "speech")

        /** Token-exact: "whisper" never matches "anywhisper-mini". */
        fun looksLikeSpeech(m: ListedModel): Boolean = m.id.lowercase().split(Regex("[^a-z0-9]+")).any { tok ->
            SPEECH_TOKENS.any { tok.startsWith(it) }
        }

        /**
         * Only OpenAI-shaped and Gemini providers that don't use sign-in can transcribe.
         */
        fun supports(p: Provider): Boolean = when (p.kind) {
            // Kinds not listed here return false whatever their sign-in; a listed kind qualifies
            // only when signIn is null.
            Kind.OpenAiCompat, Kind.OpenAiResponses, Kind.Gemini -> p.signIn == null
            else -> false
        }
    }
}
