/*
 * Lists the models offered by an OpenAI-style, Anthropic or Gemini endpoint and turns each
 * provider's JSON into ListedModel entries. Each public call builds a URL with endpoint, sends
 * authenticated GETs through fetch, and feeds every object in the returned array to that
 * provider's parser. The Anthropic and Gemini calls follow a cursor page by page until the server
 * stops returning one or MAX_PAGES is reached. Entries go into a LinkedHashMap keyed by id, so the
 * first occurrence wins and server order is kept. Any transport, HTTP or parse problem ends the
 * call with a ModelListResult.Failed instead of a partial list.
 */
package com.pelberio.mika.core.model

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Native model-listing adapters for OpenAI-compatible, Anthropic and Gemini
 * endpoints. Each fetch returns the full discovered set (de-duplicated by id) or a
 * structured [ModelListResult.Failed]. Failures carry [ListFailure] so callers can localize.
 *
 * Pagination stops after [MAX_PAGES] pages.
 */
class ModelCatalog(private val http: OkHttpClient) {

    /**
     * One parser shared by every fetch; only parseToJsonElement is used on it here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** GET `{base}/models`, reading the `data` array or, when absent, `models`. */
    suspend fun openAiCompat(
        baseUrl: String,
        apiKey: String?,
        headers: Map<String, String> = emptyMap(),
    ): ModelListResult {
        // An unparsable base URL fails at once as BadUrl, before any request is sent.
        val base = endpoint(baseUrl, "/models") ?: return badUrl()
        val req = Request.Builder().url(base).get().withHeaders(headers).apply {
            // A null or empty key sends no Authorization header, so keyless local servers still
            // work.
            if (!apiKey.isNullOrEmpty()) header("Authorization", "Bearer $apiKey")
        }.build()
        // fold is inline, so the early return inside onSuccess leaves openAiCompat itself with
        // BadResponse when neither `data` nor `models` is an array.
        return fetch(req).fold(
            onSuccess = { body ->
                val arr = (body["data"] ?: body["models"]) as? JsonArray
                    ?: return ModelListResult.Failed(ListFailure.BadResponse)
                val byId = LinkedHashMap<String, ListedModel>()
                for (item in arr) (item as? JsonObject)?.openAiModel()?.let { byId.putIfAbsent(it.id, it) }
                ModelListResult.Ok(byId.values.toList())
            },
            onFailure = { it.asFailure() },
        )
    }

    /** Anthropic: GET `{base}/v1/models`, cursor via `after_id`. */
    suspend fun anthropic(
        baseUrl: String,
        apiKey: String,
        headers: Map<String, String> = emptyMap(),
    ): ModelListResult {
        val url = endpoint(baseUrl, "/v1/models") ?: return badUrl()
        val byId = LinkedHashMap<String, ListedModel>()
        var after: String? = null
        var pages = 0
        while (true) {
            // The URL is rebuilt on every pass so that only the current cursor is attached; the
            // first request carries no after_id.
            val u = url.newBuilder().addQueryParameter("limit", "1000").apply {
                if (after != null) addQueryParameter("after_id", after)
            }.build()
            val req = Request.Builder().url(u).get().withHeaders(headers).apply {
                // header() replaces any earlier value with the same name, so these two headers are
                // set after the caller's headers and take precedence.
                header("x-api-key", apiKey); header("anthropic-version", "2023-06-01")
            }.build()
            // A failure on any page discards the pages already collected and returns only the
            // failure.
            val page = fetch(req).getOrElse { return it.asFailure() }
            val data = page["data"] as? JsonArray
                ?: return ModelListResult.Failed(ListFailure.BadResponse)
            for (item in data) (item as? JsonObject)?.anthropicModel()?.let { byId.putIfAbsent(it.id, it) }
            // Listing ends when has_more is not true or when no last_id is returned, because the
            // next request would have no cursor.
            after = page.str("last_id")
            if (page.bool("has_more") != true || after == null) break
            // pages counts the pages already fetched: after the tenth page it reaches 10 and the
            // loop stops, so at most ten requests are made.
            if (++pages >= MAX_PAGES) break
        }
        return ModelListResult.Ok(byId.values.toList())
    }

    /** Gemini: `models/` prefix stripped from ids, cursor via `pageToken`. */
    suspend fun gemini(
        baseUrl: String,
        apiKey: String,
        headers: Map<String, String> = emptyMap(),
    ): ModelListResult {
        val url = endpoint(baseUrl, "/v1beta/models") ?: return badUrl()
        val byId = LinkedHashMap<String, ListedModel>()
        var token: String? = null
        var pages = 0
        while (true) {
            val u = url.newBuilder().addQueryParameter("pageSize", "1000").apply {
                if (token != null) addQueryParameter("pageToken", token)
            }.build()
            val req = Request.Builder().url(u).get().withHeaders(headers).apply { header("x-goog-api-key", apiKey) }.build()
            val page = fetch(req).getOrElse { return it.asFailure() }
            // Unlike Anthropic, a missing `models` array counts as an empty page rather than a
            // BadResponse.
            val data = page["models"] as? JsonArray ?: JsonArray(emptyList())
            for (item in data) (item as? JsonObject)?.geminiModel()?.let { byId.putIfAbsent(it.id, it) }
            // An empty nextPageToken is treated like a missing one and ends the listing.
            token = page.str("nextPageToken")?.takeIf { it.isNotEmpty() }
            if (token == null || ++pages >= MAX_PAGES) break
        }
        return ModelListResult.Ok(byId.values.toList())
    }

    // ---- parsers --------------------------------------------------------------

    private fun JsonObject.openAiModel(): ListedModel? {
        // Hide entries whose `visibility` is anything other than `list`.
        if (str("visibility")?.let { it != "list" } == true) return null
        // Only string values count, so a numeric id falls through to `slug`, and a model with
        // neither is dropped.
        val id = str("id") ?: str("slug") ?: return null
        if (id.isBlank()) return null

        val archObj = obj("architecture")
        val inputsRaw = (archObj?.get("input_modalities") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val archModality = archObj?.str("modality")
        // With no "->" in the modality string, substringBefore returns the whole string, so
        // "text+image" is still searched for "image".
        val inputsCsv = archModality?.substringBefore("->")
        // Falls back to the part after "->" split on '+', so "text+image->text" gives ["text"];
        // without "->" the outputs stay unknown.
        val outputsRaw: List<String>? = when (val out = archObj?.get("output_modalities") ?: obj("modalities")?.get("output")) {
            is JsonArray -> out.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            else -> archObj?.str("modality")
                ?.takeIf { it.contains("->") }?.substringAfter("->")
                ?.split('+')
        }
        val params = (get("supported_parameters") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val caps = obj("capabilities")
        // Input modalities: `modalities.input`, else top-level `input_modalities`.
        val inputsFromOutputsRaw = (obj("modalities")?.get("input") ?: get("input_modalities"))
            .let { it as? JsonArray }?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        // Selectable reasoning efforts, given as strings or as `{"effort": ...}` objects.
        val reasoningLevelsRaw = (get("supported_reasoning_levels")
            ?: caps?.obj("reasoning")?.get("effort")) as? JsonArray
        // Object entries are unwrapped to their `effort` value, non-string and blank values are
        // dropped and duplicates removed: [{"effort":"low"}, "high", " high "] gives
        // ["low","high"].
        val reasoningEfforts = reasoningLevelsRaw
            ?.mapNotNull { raw ->
                val token = (raw as? JsonObject)?.get("effort") ?: raw
                (token as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            ?.distinct()

        val apiRoot = obj("api")
        // Paths that ModelProtocol.ofPath cannot map are skipped, and an empty result becomes null
        // rather than an empty list.
        val supportedEndpoints = (get("supported_endpoints") as? JsonArray)
            ?.mapNotNull { raw ->
                (raw as? JsonPrimitive)?.contentOrNull?.let { path -> ModelProtocol.ofPath(path) }
            }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
        // First protocol namespace under `api` with a non-blank `base_url`; when none
        // matches, the namespace keys are kept instead.
        val apiNamespaces = apiRoot?.keys?.toList().orEmpty()
        // Protocols are tried in ModelProtocol.entries order, so when several namespaces have a
        // base_url, the first entry in that order wins.
        val endpoint = apiRoot?.let { root ->
            ModelProtocol.entries.firstNotNullOfOrNull { protocol ->
                val endpointObj = root.obj(protocol.wire) ?: return@firstNotNullOfOrNull null
                val base = endpointObj.str("base_url")?.takeIf { it.isNotBlank() }
                    ?: return@firstNotNullOfOrNull null
                ModelEndpoint(
                    protocol,
                    base,
                    endpointObj.obj("compatibility")?.str("reasoning_field"),
                )
            }
        }

        // Each capability chooses its first available source: when supported_parameters exists, it
        // alone decides tool and reasoning support, even if `capabilities` says otherwise.
        return ListedModel(
            id = id,
            displayName = str("name") ?: str("display_name").orEmpty(),
            toolCalls = if (params != null) "tools" in params
                else caps?.obj("tools")?.bool("supported") ?: caps?.bool("function_calling") ?: caps?.bool("tool_calls"),
            vision = if (inputsRaw != null) "image" in inputsRaw
                else if (inputsFromOutputsRaw != null) inputsFromOutputsRaw.any { it == "image" || it.startsWith("image/") }
                else inputsCsv?.contains("image") ?: bool("supports_image_in") ?: caps?.bool("vision"),
            contextTokens = int("context_length") ?: int("context_window") ?: int("max_context_length")
                ?: obj("limit")?.int("context"),
            reasoning = if (params != null) "reasoning" in params || "include_reasoning" in params
                else caps?.obj("reasoning")?.bool("supported") ?: bool("supports_reasoning") ?: reasoningLevelsRaw?.isNotEmpty(),
            endpoint = endpoint,
            unsupportedApis = if (endpoint == null) apiNamespaces else emptyList(),
            chat = run {
                // A missing type gives null, which matches neither set, so the decision falls
                // through to the output modalities.
                val type = str("type")?.lowercase()
                when {
                    type in CHAT_TYPES -> true
                    type in NON_CHAT_TYPES -> false
                    // Known output modalities without "text" mark the model as not chat: ["image"]
                    // gives false, ["text","image"] leaves it unknown.
                    outputsRaw != null && "text" !in outputsRaw -> false
                    else -> null
                }
            },
            reasoningEfforts = reasoningEfforts,
            protocols = supportedEndpoints,
        )
    }

    /**
     * Anthropic models are read from the `capabilities` block; any capability that is absent stays
     * null.
     */
    private fun JsonObject.anthropicModel(): ListedModel? {
        val id = str("id") ?: return null
        if (id.isBlank()) return null
        val caps = obj("capabilities")
        val thinking = caps?.obj("thinking")
        // Names of the thinking types whose entry has supported=true, such as "adaptive" or
        // "disabled"; these also control which effort levels are reported.
        val types = thinking?.obj("types")?.supportedKeys()
        return ListedModel(
            id = id,
            displayName = str("display_name").orEmpty(),
            vision = caps?.obj("image_input")?.bool("supported"),
            contextTokens = int("max_input_tokens"),
            reasoning = thinking?.bool("supported"),
            reasoningEfforts = types?.let { anthropicEfforts(caps?.obj("effort"), it) },
            thinkingTypes = types,
        )
    }

    /**
     * Supported effort levels sorted by [EFFORT_ORDER]; keys missing from it sort last.
     * Only returned for adaptive thinking, led by `none` when thinking can also be disabled.
     */
    private fun anthropicEfforts(effort: JsonObject?, types: List<String>): List<String> {
        // The boolean `supported` flag is not an object, so supportedKeys never returns it as a
        // level.
        val supported = if (effort?.bool("supported") == true) effort.supportedKeys() else emptyList()
        // sortedBy is stable, so levels missing from EFFORT_ORDER keep their server order after
        // the known ones: high, turbo, low sort to low, high, turbo.
        val levels = supported.sortedBy { key ->
            EFFORT_ORDER.indexOf(key).let { if (it < 0) EFFORT_ORDER.size else it }
        }
        // Thinking types without "adaptive", or no supported levels, give an empty list rather
        // than null.
        if (!types.contains("adaptive") || levels.isEmpty()) return emptyList()
        val none = if ("disabled" in types) "none" else null
        // With types [adaptive, disabled] and levels [low, high], the result is [none, low, high].
        return buildList { none?.let(::add); addAll(levels) }
    }

    /** Capability keys whose value declares support (`{"supported": true}`). */
    private fun JsonObject.supportedKeys(): List<String> = keys.filter {
        (get(it) as? JsonObject)?.bool("supported") == true
    }

    /**
     * Gemini names look like "models/x"; the prefix is removed to form the id.
     */
    private fun JsonObject.geminiModel(): ListedModel? {
        val raw = str("name") ?: return null
        val id = raw.removePrefix("models/")
        if (id.isBlank()) return null
        val methods = (get("supportedGenerationMethods") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        // If no method list is given, the model is kept; if a list is given, it must include
        // generateContent.
        if (methods != null && "generateContent" !in methods) return null
        return ListedModel(
            id = id,
            displayName = str("displayName").orEmpty(),
            contextTokens = int("inputTokenLimit"),
            reasoning = bool("thinking"),
        )
    }

    // ---- HTTP -----------------------------------------------------------------

    private class Failure(val result: ModelListResult.Failed) : Exception(result.message)
    /**
     * Wraps a ready-made result so it can travel inside a Result; any other throwable becomes a
     * plain Network failure.
     */
    private fun Throwable.asFailure(): ModelListResult.Failed =
        (this as? Failure)?.result ?: ModelListResult.Failed(ListFailure.Network)

    /**
     * Returns the response body as a JSON object, or a Failure-wrapped result for transport
     * errors, non-2xx statuses and bodies that are not a JSON object.
     */
    private suspend fun fetch(req: Request): Result<JsonObject> {
        val resp = try {
            HttpSupport.execute(http, req)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // listing failure.
            throw e
        } catch (e: Exception) {
            return Result.failure(Failure(ModelListResult.Failed(ListFailure.of(e))))
        }
        if (resp.status !in 200..299) return Result.failure(Failure(failureFor(resp.status, resp.body)))
        val root = try {
            // jsonObject throws when the root is an array or a primitive, so the catch below turns
            // that into BadResponse as well.
            json.parseToJsonElement(resp.body).jsonObject
        } catch (e: Exception) {
            null
        } ?: return Result.failure(Failure(ModelListResult.Failed(ListFailure.BadResponse)))
        return Result.success(root)
    }

    /** Maps a non-2xx HTTP status to a [ListFailure], sniffing quota/auth hints in the body. */
    private fun failureFor(status: Int, body: String): ModelListResult.Failed = when {
        // The branches are checked in order, so the first match wins.
        status == 401 || status == 403 -> ModelListResult.Failed(ListFailure.Auth)
        // A 400 whose body reports an invalid API key surfaces as an auth failure.
        status == 400 && ("API_KEY_INVALID" in body || "API key not valid" in body) ->
            ModelListResult.Failed(ListFailure.Auth)
        // The body check applies to any status not matched above, so a 429 whose body mentions
        // insufficient_quota is reported as Quota, not RateLimited.
        status == 402 || "insufficient_quota" in body -> ModelListResult.Failed(ListFailure.Quota)
        status == 429 -> ModelListResult.Failed(ListFailure.RateLimited)
        status == 404 || status == 405 || status == 501 -> ModelListResult.Failed(ListFailure.NotSupported)
        // For example, 503 gives Server with "HTTP 503", while an unlisted code such as 418 falls
        // to BadResponse with "HTTP 418".
        status in 500..599 -> ModelListResult.Failed(ListFailure.Server, "HTTP $status")
        else -> ModelListResult.Failed(ListFailure.BadResponse, "HTTP $status")
    }

    /**
     * The fetch functions return this when endpoint cannot parse the base URL.
     */
    private fun badUrl() = ModelListResult.Failed(ListFailure.BadUrl)

    // ---- url + json accessors -------------------------------------------------

    private fun endpoint(baseUrl: String, path: String): HttpUrl? =
        "${baseUrl.trim().trimEnd('/')}$path".toHttpUrlOrNull()

    /**
     * Only string primitives count: a number, boolean or JSON null gives null.
     */
    private fun JsonObject.str(k: String): String? =
        (get(k) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun JsonObject.obj(k: String): JsonObject? = get(k) as? JsonObject
    private fun JsonObject.bool(k: String): Boolean? = (get(k) as? JsonPrimitive)?.booleanOrNull
    /**
     * Zero and negative numbers count as missing, so a context_length of 0 lets the next fallback
     * key decide.
     */
    private fun JsonObject.int(k: String): Int? = (get(k) as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }

    private companion object {
        /**
         * Caps each cursor-based listing at ten pages; with the requested page size of 1000 that
         * is at most 10,000 entries.
         */
        const val MAX_PAGES = 10
        /** Sort order for Anthropic effort levels. */
        val EFFORT_ORDER = listOf("low", "medium", "high", "xhigh", "max")
        /** Model `type` values treated as chat-capable. */
        val CHAT_TYPES = setOf("chat", "llm", "language", "text", "vlm", "code")
        /** Model `type` values treated as not chat-capable. Others pass through. */
        val NON_CHAT_TYPES = setOf("embedding", "embeddings", "rerank", "reranker", "image", "images", "video", "audio", "tts", "stt", "asr", "speech", "transcription", "moderation")
    }
}
