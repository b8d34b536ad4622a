package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.chatgpt.ChatGptAuth
import com.pelberio.mika.core.chatgpt.ChatGptSession
import com.pelberio.mika.core.chatgpt.ChatGptTokens
import com.pelberio.mika.core.model.AnthropicModel
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ClientHeaders
import com.pelberio.mika.core.model.GeminiModel
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelCatalog
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelProtocol
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.PromptCaching
import com.pelberio.mika.core.model.ResponsesModel
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.oauth.AccountSession
import com.pelberio.mika.core.oauth.AccountTokens
import com.pelberio.mika.core.oauth.OauthTokenResult
import com.pelberio.mika.core.oauth.OpenRouterAuth
import com.pelberio.mika.core.oauth.XaiAuth
import com.pelberio.mika.core.usage.UsagePurpose
import com.pelberio.mika.core.usage.UsageSink
import com.pelberio.mika.core.usage.UsageSource
import com.pelberio.mika.core.usage.metered
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * The user's model services: providers (kind + endpoint + key), the configs that use
 * them (model + capabilities), and which config plays each [ModelRole].
 *
 * Stored as JSON files in the app's private storage; keys are encrypted with
 * [KeyCipher].
 */
class ProviderStore(
    dir: File,
    private val cipher: KeyCipher,
    private val usage: UsageSink = UsageSink { _, _ -> },
    /** A fresh id. */
    private val newId: () -> String = { UUID.randomUUID().toString() },
    /** The `User-Agent` sent to providers. See [ClientHeaders]. */
    private val userAgent: String = "Mika",
    /** How the model catalog is listed — inject the network here. */
    private val modelLister: suspend (
        kind: ProviderConfig.Kind,
        baseUrl: String,
        apiKey: String?,
        headers: Map<String, String>,
    ) -> ModelListResult = { kind, baseUrl, apiKey, headers ->
        listAvailable(kind, baseUrl, apiKey, headers)
    },
    /** The ChatGPT sign-in flow (pairing, refresh and revoke). */
    val chatGptAuth: ChatGptAuth = defaultChatGptAuth,
    /** The xAI sign-in flow — injected like [chatGptAuth]. */
    val xaiAuth: XaiAuth = defaultXaiAuth,
    /** The OpenRouter sign-in flow — injected like [chatGptAuth]. */
    val openRouterAuth: OpenRouterAuth = defaultOpenRouterAuth,
    /** The client built from a provider config; null means the real per-kind client. */
    factory: (
        (
            cfg: ProviderConfig,
            apiKey: String?,
            endpoint: ModelEndpoint?,
            setup: ClientSetup,
        ) -> ChatModel
    )? = null,
) {

    // probe and modelFor both build through this, so an injected factory covers probing as well.
    private val modelFactory: (ProviderConfig, String?, ModelEndpoint?, ClientSetup) -> ChatModel =
        factory ?: this::buildModel

    /** Per-connection ChatGPT token gates, so concurrent callers coalesce into one refresh. */
    private val chatGptTokens = mutableMapOf<String, ChatGptTokens>()

    /** Same, for xAI — so concurrent callers coalesce into one token refresh. */
    private val accountTokens = mutableMapOf<String, AccountTokens>()

    private val configFile = File(dir, CONFIG_FILE)
    private val keyFile = File(dir, KEY_FILE)

    /**
     * ChatGPT's OAuth host identity and registered client, kept in plain text apart
     * from [keyFile].
     */
    private val chatGptHostFile = File(dir, CHATGPT_HOST_FILE)
    private val json = Json { ignoreUnknownKeys = true }

    /** The stored providers. See [Provider]. */
    private val _providers = MutableStateFlow<List<Provider>>(emptyList())
    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()

    /** The remembered model configs. */
    private val _configs = MutableStateFlow<List<ProviderConfig>>(emptyList())
    val configs: StateFlow<List<ProviderConfig>> = _configs.asStateFlow()

    /** What each role uses. See [RoleChoices] — Off is a choice. */
    private val _roles = MutableStateFlow(RoleChoices())
    val roles: StateFlow<RoleChoices> = _roles.asStateFlow()

    /** Per-provider secrets, encrypted and Base64-encoded. */
    private var keys: Map<String, String> = emptyMap()

    /** False when the config file, or one of its provider entries, could not be read at load. */
    private var loadedCleanly = true

    init {
        // The directory must exist before load, because writeAtomically puts its temp file next to
        // the target.
        dir.mkdirs()
        load()
    }

    /** All remembered configs. */
    fun list(): List<ProviderConfig> = _configs.value

    fun provider(id: String): Provider? = _providers.value.firstOrNull { it.id == id }

    /**
     * Remember [cfg], attaching it to its stored provider, or to one found or created by
     * connection, and store [apiKey] for that provider when given.
     *
     * The stored provider is the source of truth for kind/endpoint/name.
     */
    @Synchronized
    fun save(cfg: ProviderConfig, apiKey: String?) {
        val provider = provider(cfg.providerId)
            ?: findOrAddProvider(ProviderConnection.displayName(cfg), cfg.kind, cfg.baseUrl, signIn = null)
        // The stored provider's kind, base URL and name override whatever the config carried.
        val saved = cfg.copy(
            providerId = provider.id,
            kind = provider.kind,
            baseUrl = provider.baseUrl,
            name = provider.name,
        )
        val others = _configs.value
        val index = others.indexOfFirst { it.id == cfg.id }
        _configs.value = if (index >= 0) {
            // Replacing in place keeps a re-saved config in its earlier position in the list.
            others.toMutableList().also { it[index] = saved }
        } else {
            others + saved
        }
        if (apiKey != null) setKey(provider.id, apiKey)
        writeConfig()
    }

    /** The API key for [configId]'s provider, decrypted. */
    fun apiKey(configId: String): String? =
        _configs.value.firstOrNull { it.id == configId }?.let { providerKey(it.providerId) }

    /** A provider's API key, decrypted; null when absent or unreadable. */
    fun providerKey(providerId: String): String? {
        // Only the map lookup holds the lock; decryption runs outside it. Bad Base64 or a failed
        // decrypt gives null.
        val stored = synchronized(this) { keys[providerId] } ?: return null
        return runCatching { cipher.decrypt(decode(stored)).toString(Charsets.UTF_8) }.getOrNull()
    }

    fun hasKey(providerId: String): Boolean = synchronized(this) { keys.containsKey(providerId) }

    /**
     * Connect a provider: find or create it by connection, then store its model list,
     * session header, tested and typed models and, when given, its key.
     */
    @Synchronized
    fun connect(
        name: String,
        kind: ProviderConfig.Kind,
        baseUrl: String,
        apiKey: String?,
        models: List<ListedModel>,
        sessionHeader: String? = ProviderPresets.forBaseUrl(baseUrl)?.sessionHeader,
        verified: Set<String> = emptySet(),
        signIn: String? = null,
        typed: Set<String> = emptySet(),
        untested: Boolean = false,
    ): Provider {
        val found = findOrAddProvider(name, kind, baseUrl, signIn)
        // An untested save without a list of its own keeps the list already remembered.
        val kept = if (untested && models.isEmpty()) found.models ?: models else models
        val connected = found.copy(
            models = kept,
            sessionHeader = sessionHeader,
            verifiedModels = found.verifiedModels + verified,
            typedModels = found.typedModels + typed,
            savedUntested = untested && verified.isEmpty() && found.verifiedModels.isEmpty() && kept.isEmpty(),
        )
        // findOrAddProvider has already added a new provider to the list, so this map always finds
        // the row to replace.
        _providers.value = _providers.value.map { if (it.id == connected.id) connected else it }
        if (apiKey != null) setKey(connected.id, apiKey)
        writeConfig()
        return connected
    }

    /** Attach or refresh a provider's shared model list; this clears its untested flag. */
    @Synchronized
    fun rememberModels(providerId: String, models: List<ListedModel>) {
        if (provider(providerId) == null) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) it.copy(models = models, savedUntested = false) else it
        }
        writeConfig()
    }

    /**
     * Mark one provider-listed model as actually tested against the connection.
     * Merges into the durable verified set; never removes a previously proven model.
     */
    @Synchronized
    fun markVerified(providerId: String, model: String) {
        val current = provider(providerId) ?: return
        // Already verified and not flagged untested means there is nothing to change, so the file
        // is not rewritten.
        if (model in current.verifiedModels && !current.savedUntested) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) it.copy(verifiedModels = it.verifiedModels + model, savedUntested = false) else it
        }
        writeConfig()
    }

    /**
     * Mark a model id the user typed themselves (Add model). Does NOT touch
     * [Provider.verifiedModels].
     */
    @Synchronized
    fun markTyped(providerId: String, model: String) {
        val current = provider(providerId) ?: return
        if (model in current.typedModels) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) it.copy(typedModels = it.typedModels + model) else it
        }
        writeConfig()
    }

    /** Replace only the provider's credential. */
    @Synchronized
    fun updateProviderKey(providerId: String, apiKey: String) {
        if (provider(providerId) != null) setKey(providerId, apiKey)
    }

    /** Remove an account and every remembered model it serves, then repair role choices. */
    @Synchronized
    fun removeProvider(providerId: String) {
        val removedProvider = provider(providerId)
        if (removedProvider?.kind == ProviderConfig.Kind.ChatGpt) {
            // Removing the ChatGPT connection rewrites the host file with only the host id, which
            // drops the registered client id and keeps the host identity.
            val (hostId) = chatGptRegistration()
            writeAtomically(chatGptHostFile, buildJsonObject { put("hostId", hostId) }.toString())
        }
        _providers.value = _providers.value.filterNot { it.id == providerId }
        _configs.value = _configs.value.filterNot { it.providerId == providerId }
        // Choices that point at configs of the removed provider are cleared before prune runs, so
        // prune only sees surviving configs.
        _roles.value = _roles.value.keepOnly(_configs.value.map { it.id }.toSet())
        prune()
        // An empty key removes the entry in setKey; the check avoids rewriting the key file when
        // no key is stored.
        if (providerId in keys) setKey(providerId, "")
        writeConfig()
    }

    /**
     * Select a model for a role, reusing the saved config for that exact
     * provider/model pair or saving a new one. Returns false when the provider is
     * unknown or the choice is not accepted.
     */
    @Synchronized
    fun use(
        role: ModelRole,
        providerId: String,
        model: String,
        caps: Capabilities,
    ): Boolean {
        val saved = provider(providerId) ?: return false
        // An existing config for this provider/model pair is reused as it is, so [caps] only
        // shapes a newly created config.
        val cfg = _configs.value.firstOrNull { it.providerId == saved.id && it.model == model }
            ?: ProviderConfig(
                newId(),
                saved.kind,
                saved.baseUrl,
                model,
                caps,
                saved.name,
                saved.id,
            ).also { save(it, apiKey = null) }
        return choose(role, RoleChoice.Model(cfg.id))
    }

    /** Set what a role uses — the settings screen's default pickers. */
    @Synchronized
    fun choose(role: ModelRole, choice: RoleChoice): Boolean {
        // A model choice must name a stored config; with then decides whether this role accepts
        // the choice.
        if (choice is RoleChoice.Model && _configs.value.none { it.id == choice.configId }) {
            return false
        }
        val next = _roles.value.with(role, choice) ?: return false
        // Choosing a model for main turns its tool calls on.
        if (choice is RoleChoice.Model) {
            // Only the Main role changes anything here; for any other role the map returns every
            // config unchanged.
            _configs.value = _configs.value.map {
                if (it.id == choice.configId && role == ModelRole.Main) {
                    it.copy(capabilities = it.capabilities.copy(toolCalls = true))
                } else {
                    it
                }
            }
        }
        _roles.value = next
        prune() // a model only a role was using has nothing left to serve
        writeConfig()
        return true
    }

    /** Set the reasoning-effort LEVEL a role requests (null = model default). */
    fun setReasoningEffort(role: ModelRole, effort: String?): Boolean = synchronized(this) {
        if (_roles.value.get(role) !is RoleChoice.Model) return false
        val cfg = configFor(role) ?: return false
        val listed = provider(cfg.providerId)?.models?.firstOrNull { it.id == cfg.model }
        val options = ReasoningOptions.of(cfg, listed)
        // A null effort is always accepted and clears the role's level. A named level must appear
        // in the model's reasoning options.
        if (effort != null && (options == null || effort !in options.levels)) return false
        _roles.value = _roles.value.copy(
            reasoningEfforts = if (effort == null) _roles.value.reasoningEfforts - role
            else _roles.value.reasoningEfforts + (role to effort),
        )
        writeConfig()
        true
    }

    /**
     * Apply one model's context settings. Invalid settings change nothing. The default
     * pair is stored by REMOVING any override. The file is written before memory
     * changes, so a failed write leaves both untouched.
     */
    @Synchronized
    fun setModelContext(
        configId: String,
        settings: ModelContextSettings,
    ): Boolean {
        val cfg = _configs.value.firstOrNull { it.id == configId } ?: return false
        val saved = provider(cfg.providerId) ?: return false
        if (!settings.validFor(cfg.capabilities.contextTokens)) return false
        // Settings equal to the default are stored as "no override", so the file never holds a
        // default pair.
        val nextSettings = if (settings == ModelContextSettings()) {
            saved.contextSettings - cfg.model
        } else {
            saved.contextSettings + (cfg.model to settings)
        }
        val nextProviders = _providers.value.map {
            if (it.id == saved.id) saved.copy(contextSettings = nextSettings) else it
        }
        try {
            // configJson is given the proposed providers but takes configs and roles from the
            // current state.
            writeAtomically(configFile, configJson(nextProviders))
        } catch (e: Exception) {
            return false
        }
        _providers.value = nextProviders
        return true
    }

    /** Store one reversible manual vision decision for a provider/model pair. */
    @Synchronized
    fun setModelVision(providerId: String, model: String, sees: Boolean): Boolean {
        val saved = provider(providerId) ?: return false
        _providers.value = _providers.value.map {
            if (it.id == saved.id) saved.copy(visionOverrides = saved.visionOverrides + (model to sees)) else it
        }
        writeConfig()
        return true
    }

    /** Mark the SELECTED vision config's grounding proof as passed or failed. */
    @Synchronized
    fun setVisionGroundingVerified(verified: Boolean) {
        val configId = _roles.value.resolve(ModelRole.Vision) ?: return
        _configs.value = _configs.value.map {
            if (it.id == configId) {
                it.copy(capabilities = it.capabilities.copy(groundingVerified = verified))
            } else {
                it
            }
        }
        writeConfig()
    }

    /**
     * The config a role resolves to — nothing fills a role unless this says a model
     * does. A lighter role with no model of its own runs on main.
     */
    fun configFor(role: ModelRole): ProviderConfig? {
        val choices = _roles.value
        val configId = choices.resolve(role) ?: return null
        val config = _configs.value.firstOrNull { it.id == configId } ?: return null

        // The Vision role always sees images; any other role asks [ModelOptions.seesImages].
        val seesImages = if (role != ModelRole.Vision) {
            ModelOptions.seesImages(
                config.capabilities.vision,
                provider(config.providerId)?.visionOverrides?.get(config.model),
                choices.resolve(ModelRole.Vision) == config.id,
            )
        } else {
            true
        }

        // Only the returned copy changes; the stored config keeps its own vision flag.
        return if (seesImages != config.capabilities.vision) {
            config.copy(capabilities = config.capabilities.copy(vision = seesImages))
        } else {
            config
        }
    }

    /** The main model's provider while that model is untested; null otherwise. */
    fun untestedMainProvider(): Provider? {
        val config = configFor(ModelRole.Main) ?: return null
        return provider(config.providerId)?.takeIf { it.untested(config.model) }
    }

    /**
     * A fresh client for a role; null when the role has no model.
     * [session] rides the request headers; the default mints a fresh one per call.
     */
    fun modelFor(
        role: ModelRole,
        session: ModelSession = ModelSession.fresh(),
    ): ChatModel? {
        val config = configFor(role) ?: return null
        val saved = provider(config.providerId)
        val listed = listedOf(config)

        // A manual per-model context setting overrides the config's window and trigger;
        // only the copy handed to the client changes.
        val settings = saved?.contextSettings?.get(config.model)
        // A null window keeps the config's own window, while the trigger is always taken from the
        // settings. Example: a window of 128000 with settings (null, 90000) gives a window of
        // 128000 and a trigger of 90000.
        val effective = if (settings == null) {
            config
        } else {
            config.copy(
                capabilities = config.capabilities.copy(
                    contextTokens = settings.windowTokens ?: config.capabilities.contextTokens,
                    triggerTokens = settings.triggerTokens,
                ),
            )
        }
        // Usage is attributed to the provider's current name, or to the config's stored name when
        // the provider is gone.
        return metered(
            modelFactory(
                effective,
                apiKey(config.id),
                listed?.endpoint,
                ClientSetup(
                    headers = headers(saved?.sessionHeader, session),
                    reasoningEffort = _roles.value.reasoningEffort(role),
                    thinkingTypes = listed?.thinkingTypes,
                ),
            ),
            UsageSource(config.providerId, saved?.name ?: config.name, config.model, UsagePurpose.of(role)),
            usage,
        )
    }

    /**
     * Check that [model] answers a tool-call request: one small round trip through the
     * same per-kind client the model talks through.
     */
    suspend fun probe(
        kind: ProviderConfig.Kind,
        baseUrl: String,
        apiKey: String?,
        sessionHeader: String?,
        model: String,
        endpoint: ModelEndpoint?,
        caps: Capabilities,
    ): ProbeResult {
        // Tool calls are forced on so that the client sends PROBE_TOOL whatever the caps say.
        val probeCfg = ProviderConfig(PROBE_ID, kind, baseUrl, model, caps.copy(toolCalls = true))
        val client = modelFactory(
            probeCfg,
            apiKey,
            endpoint,
            ClientSetup(headers(sessionHeader, ModelSession.fresh()), maxOutputTokens = PROBE_MAX_TOKENS),
        )
        return try {
            val turn = client.complete(
                PROBE_SYSTEM,
                listOf(Message(Role.User, listOf(Part.Text(PROBE_TEXT)), Author.Mika)),
                listOf(PROBE_TOOL),
            )
            // Only a tool-call part counts as a pass; an answer made only of text is NoToolCall.
            if (turn.parts.any { it is Part.ToolCall }) ProbeResult.ToolCalled else ProbeResult.NoToolCall
        } catch (e: ModelError) {
            ProbeResult.Failed(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other throwable from the client becomes BadResponse; a null message becomes an
            // empty string.
            ProbeResult.Failed(ModelError.BadResponse(e.message.orEmpty(), e))
        }
    }

    /** Every identity header Mika sends — see [ClientHeaders]. Only session varies call to call. */
    private fun headers(sessionHeader: String?, session: ModelSession): Map<String, String> =
        ClientHeaders.of(userAgent, sessionHeader, session)

    /** The headers for a fresh session with [p]. */
    fun clientHeaders(p: Provider): Map<String, String> =
        headers(p.sessionHeader, ModelSession.fresh())

    /** The listed model a config points at, if its provider still lists it. */
    private fun listedOf(cfg: ProviderConfig): ListedModel? =
        provider(cfg.providerId)?.models?.firstOrNull { it.id == cfg.model }

    /** Fetch the endpoint's models payload — no client instance involved. */
    suspend fun listModels(
        kind: ProviderConfig.Kind,
        baseUrl: String,
        apiKey: String?,
        sessionHeader: String? = null,
    ): ModelListResult = modelLister(kind, baseUrl, apiKey, headers(sessionHeader, ModelSession.fresh()))

    /**
     * [listModels] for a stored provider. ChatGPT and xAI send their account's access
     * token to the stored endpoint; any other provider sends its stored key.
     */
    suspend fun listModels(p: Provider): ModelListResult {
        val key = when (p.kind) {
            ProviderConfig.Kind.ChatGpt, ProviderConfig.Kind.Xai -> try {
                if (p.kind == ProviderConfig.Kind.ChatGpt) {
                    tokensFor(p.id).get(false)
                } else {
                    accountTokensFor(p.id).get(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ModelError.SignInExpired) {
                return ModelListResult.Failed(ListFailure.Auth)
            } catch (e: ModelError) {
                return ModelListResult.Failed(
                    if (e is ModelError.Network || e is ModelError.Proxy) {
                        ListFailure.of(e)
                    } else {
                        ListFailure.Server
                    },
                )
            }
            else -> return listModels(p.kind, p.baseUrl, providerKey(p.id), p.sessionHeader)
        }
        // Re-read the stored base URL, because fetching the xAI token can refresh the session, and
        // saveAccount then moves the provider to a rotated API base; [p] is the snapshot from
        // before that.
        val baseUrl = provider(p.id)?.baseUrl ?: p.baseUrl
        return listModels(p.kind, baseUrl, key, p.sessionHeader)
    }

    // Account providers

    /** The signed-in session for one connection; null when signed out or unreadable. */
    fun chatGptSession(providerId: String): ChatGptSession? =
        ChatGptSession.fromJson(providerKey(providerId))

    /** The ChatGPT connection, if one exists. */
    fun chatGptProvider(): Provider? =
        _providers.value.firstOrNull { it.kind == ProviderConfig.Kind.ChatGpt }

    /** Remember a finished ChatGPT sign-in as the ChatGPT connection's account. */
    @Synchronized
    fun connectChatGpt(
        session: ChatGptSession,
        models: List<ListedModel>,
    ): Provider =
        connect(
            name = CHATGPT_NAME,
            kind = ProviderConfig.Kind.ChatGpt,
            baseUrl = "https://api.openai.com/v1",
            apiKey = session.toJson(),
            models = models,
        )

    /**
     * Sign out of this ChatGPT connection: revoke its refresh token, then store the
     * signed-out session. Returns whether the revoke succeeded; true when already
     * signed out or there was nothing to revoke.
     */
    suspend fun signOutChatGpt(providerId: String): Boolean {
        val session = chatGptSession(providerId) ?: return true
        // With no refresh token there is nothing to revoke: the session is stored signed out and
        // the call counts as a success.
        if (session.refreshToken.isEmpty()) {
            saveChatGptSession(providerId, session.signedOut())
            return true
        }
        val graceful = chatGptAuth.revoke(session.clientId, session.refreshToken)
        // The signed-out session is stored even when the revoke fails; the return value only
        // reports the revoke.
        saveChatGptSession(providerId, session.signedOut())
        return graceful
    }

    /**
     * The host identity and registered client — the host id is created once and
     * persisted separately from the credentials.
     */
    @Synchronized
    fun chatGptRegistration(): Pair<String, String?> {
        // A missing or malformed host file reads as null, and blank values count as absent.
        val saved = runCatching { json.parseToJsonElement(chatGptHostFile.readText()).jsonObject }.getOrNull()
        val hostId = saved?.get("hostId")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        val clientId = saved?.get("clientId")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        if (hostId != null) return hostId to clientId
        // A new host id is stored without a client id, so the next registration starts clean.
        val fresh = ChatGptAuth.newHostId()
        writeAtomically(chatGptHostFile, buildJsonObject { put("hostId", fresh) }.toString())
        return fresh to null
    }

    /** Remember the dynamically granted client, so a refresh token is never used on a foreign client. */
    @Synchronized
    fun rememberChatGptClient(clientId: String) {
        // The existing host id is kept, or created first if the file has none, and only the client
        // id is replaced.
        val (hostId) = chatGptRegistration()
        writeAtomically(
            chatGptHostFile,
            buildJsonObject {
                put("hostId", hostId)
                put("clientId", clientId)
            }.toString(),
        )
    }

    /** Persist a rotated token set — the one pairing's stored blob, and no other. */
    @Synchronized
    private fun saveChatGptSession(providerId: String, session: ChatGptSession) {
        // A provider that is already gone is skipped, so a token refresh finishing after
        // removeProvider cannot write the removed provider's key back into the key file.
        if (provider(providerId) != null) setKey(providerId, session.toJson())
    }

    /** The refresh gate for one pairing — shared, so concurrent callers coalesce. */
    private fun tokensFor(providerId: String): ChatGptTokens = synchronized(chatGptTokens) {
        chatGptTokens.getOrPut(providerId) {
            ChatGptTokens(
                chatGptAuth,
                { chatGptSession(providerId) },
                { session -> saveChatGptSession(providerId, session) },
            )
        }
    }

    // ─── xAI: account-backed provider ───────────────────────────────────────────

    /** The signed-in account session, if one is stored. */
    fun accountSession(providerId: String): AccountSession? =
        AccountSession.fromJson(providerKey(providerId))

    /** The xAI account connection, if one exists. */
    fun xaiProvider(): Provider? =
        _providers.value.firstOrNull { it.kind == ProviderConfig.Kind.Xai }

    /**
     * Remember a finished xAI sign-in as THE account connection: signing in again
     * adopts the latest session and refreshes the model list.
     */
    @Synchronized
    fun connectAccount(session: AccountSession, models: List<ListedModel>): Provider {
        // Throws IllegalArgumentException for any session whose provider is not "xai".
        require(session.provider == "xai") { "unknown account provider" }
        val kind = ProviderConfig.Kind.Xai
        val name = XAI_NAME
        val baseUrl = "https://api.x.ai/v1"

        // The match is by kind alone, so there is at most one xAI connection; signing in again
        // updates that one.
        val existing = _providers.value.firstOrNull { it.kind == kind }
        if (existing == null) {
            return connect(name, kind, baseUrl, session.toJson(), models)
        }
        // Verified, typed, vision and context data on the existing provider carry over; only name,
        // base URL and list change, and its configs follow.
        val refreshed = existing.copy(name = name, baseUrl = baseUrl, models = models)
        _providers.value = _providers.value.map { if (it.id == refreshed.id) refreshed else it }
        _configs.value = _configs.value.map {
            if (it.providerId == refreshed.id) it.copy(baseUrl = baseUrl, name = name) else it
        }
        setKey(refreshed.id, session.toJson())
        writeConfig()
        return refreshed
    }

    /**
     * Sign out of the xAI connection by storing its signed-out session. Remembered
     * models stay.
     */
    @Synchronized
    fun signOutAccount(providerId: String) {
        val session = accountSession(providerId) ?: return
        saveAccount(providerId, session.signedOut())
    }

    /** Persist a session, adopting the issuer's fresh API base when it rotates. */
    @Synchronized
    private fun saveAccount(providerId: String, session: AccountSession) {
        val current = provider(providerId) ?: return
        setKey(providerId, session.toJson())
        val rotated = session.apiBase
        // A blank apiBase keeps the current base. The key file is written every time, but the
        // config file is rewritten only when the base really moves.
        if (rotated.isNotBlank() && current.baseUrl != rotated) {
            _providers.value = _providers.value.map {
                if (it.id == providerId) it.copy(baseUrl = rotated) else it
            }
            _configs.value = _configs.value.map {
                if (it.providerId == providerId) it.copy(baseUrl = rotated) else it
            }
            writeConfig()
        }
    }

    /**
     * The OpenRouter connection, if one exists. It is matched purely by its
     * [Provider.signIn] marker, so a hand-entered OpenRouter key is never mistaken
     * for it.
     */
    fun openRouterAccount(): Provider? = _providers.value.firstOrNull { it.signIn == OPENROUTER_SIGN_IN }

    /** Remember a finished OpenRouter sign-in as THE account connection. */
    @Synchronized
    fun connectOpenRouter(apiKey: String, models: List<ListedModel>): Provider =
        connect(
            name = OPENROUTER_NAME,
            kind = ProviderConfig.Kind.OpenAiCompat,
            baseUrl = "https://openrouter.ai/api/v1",
            apiKey = apiKey,
            models = models,
            signIn = OPENROUTER_SIGN_IN,
        )

    /**
     * Sign out of the OpenRouter connection by wiping its key. Remembered models stay.
     * Matched by the sign-in marker, so it never clears a key the user typed by hand.
     */
    @Synchronized
    fun signOutOpenRouter(providerId: String) {
        val current = provider(providerId) ?: return
        // A provider without the OpenRouter marker keeps its key, even if it points at the same
        // endpoint.
        if (current.signIn != OPENROUTER_SIGN_IN) return
        if (providerId in keys) setKey(providerId, "")
    }

    /**
     * Save [after] only if the stored session is still [before]; a newer save must not
     * be rolled back.
     */
    @Synchronized
    private fun saveRefreshed(
        providerId: String,
        before: AccountSession,
        after: AccountSession,
    ) {
        // A signed-out or removed connection has no session to compare, so nothing is saved.
        val current = accountSession(providerId) ?: return
        // Either token differing means another save landed while this refresh ran; writing [after]
        // then would replace the newer session with an older one.
        if (
            current.refreshToken != before.refreshToken ||
            current.accessToken != before.accessToken
        ) {
            return
        }
        saveAccount(providerId, after)
    }

    /** The refresh gate for the xAI connection — shared, so concurrent callers coalesce. */
    private fun accountTokensFor(providerId: String): AccountTokens = synchronized(accountTokens) {
        accountTokens.getOrPut(providerId) {
            AccountTokens(
                XAI_ACCOUNT,
                { session ->
                    if (session.provider == "xai") {
                        xaiAuth.refresh(session)
                    } else {
                        // Only xAI sessions refresh through xaiAuth.
                        OauthTokenResult.Rejected("unknown", true)
                    }
                },
                { accountSession(providerId) },
                { before, after -> saveRefreshed(providerId, before, after) },
            )
        }
    }

    // internals

    private fun buildModel(cfg: ProviderConfig, apiKey: String?, endpoint: ModelEndpoint?, setup: ClientSetup): ChatModel {
        val (adapterKind, adapterBase) = adapterFor(cfg, endpoint)
        // An xAI account token is sent to the provider's stored API base; only a blank
        // base falls back to the adapter's.
        val baseUrl = if (cfg.kind == ProviderConfig.Kind.Xai) {
            // For xAI, adapterFor ignores any endpoint override, and the stored API base takes
            // precedence over the config's copy.
            provider(cfg.providerId)?.baseUrl?.takeIf { it.isNotBlank() } ?: adapterBase
        } else adapterBase

        return when (adapterKind) {
            ProviderConfig.Kind.OpenAiCompat ->
                OpenAiCompatModel(
                    baseUrl,
                    apiKey,
                    cfg.model,
                    cfg.capabilities,
                    http,
                    endpoint?.reasoningField,
                    setup.headers,
                    setup.reasoningEffort,
                )

            ProviderConfig.Kind.Anthropic ->
                AnthropicModel(
                    baseUrl,
                    apiKey.orEmpty(),
                    cfg.model,
                    cfg.capabilities,
                    http,
                    setup.maxOutputTokens,
                    setup.headers,
                    setup.reasoningEffort,
                    setup.thinkingTypes,
                )

            ProviderConfig.Kind.Gemini ->
                GeminiModel(
                    baseUrl,
                    apiKey.orEmpty(),
                    cfg.model,
                    cfg.capabilities,
                    http,
                    setup.headers,
                    setup.maxOutputTokens,
                    setup.reasoningEffort,
                )

            ProviderConfig.Kind.OpenAiResponses ->
                ResponsesModel(baseUrl, BearerToken.fixed(apiKey), cfg.model, cfg.capabilities, http, headers = setup.headers, reasoningEffort = setup.reasoningEffort)

            // ChatGPT and xAI authenticate through their shared token gates, so the apiKey
            // argument is not used for them.
            ProviderConfig.Kind.ChatGpt ->
                ResponsesModel(baseUrl, tokensFor(cfg.providerId), cfg.model, cfg.capabilities, http, true, setup.headers, setup.reasoningEffort)

            ProviderConfig.Kind.Xai ->
                ResponsesModel(baseUrl, accountTokensFor(cfg.providerId), cfg.model, cfg.capabilities, http, accountLogin = XAI_ACCOUNT, headers = setup.headers, reasoningEffort = setup.reasoningEffort)
        }
    }

    /**
     * The provider with this connection key and [signIn] marker, or a new one added
     * to the stored providers.
     */
    private fun findOrAddProvider(
        name: String,
        kind: ProviderConfig.Kind,
        baseUrl: String,
        signIn: String? = null,
    ): Provider {
        val key = ProviderConnection.keyOf(kind, baseUrl, name)
        // The match also needs the same signIn marker, so a signed-in OpenRouter connection and a
        // hand-entered key for the same endpoint stay separate providers.
        _providers.value.firstOrNull { it.key == key && it.signIn == signIn }?.let { return it }
        val added = Provider(newId(), name.trim(), kind, baseUrl.trim(), signIn = signIn)
        // The new provider is added in memory only; the caller is responsible for writing the
        // config file.
        _providers.value = _providers.value + added
        return added
    }

    private fun setKey(providerId: String, apiKey: String) {
        // An empty key deletes the provider's entry; otherwise the key is encrypted and
        // Base64-encoded before storing. The whole key file is rewritten on every change.
        keys = if (apiKey.isEmpty()) {
            keys - providerId
        } else {
            keys + (providerId to encode(cipher.encrypt(apiKey.toByteArray(Charsets.UTF_8))))
        }
        writeAtomically(keyFile, keysJson())
    }

    /** Drop configs no role still resolves to. Providers and their keys stay. */
    private fun prune() {
        // A config counts as used only when a role references it; this includes ones reached only
        // through a role's choice.
        val referenced = _roles.value.referenced
        _configs.value = _configs.value.filter { it.id in referenced }
    }

    private fun load() {
        if (configFile.isFile) {
            if (runCatching {
                val root = json.parseToJsonElement(configFile.readText()).jsonObject
                // Each entry is parsed on its own, so one bad entry drops only itself. A file that
                // cannot be parsed at all leaves the lists empty.
                val services = root["services"]?.jsonArray
                _providers.value = services
                    ?.mapNotNull { runCatching { providerOf(it.jsonObject) }.getOrNull() }.orEmpty()
                if (_providers.value.size != (services?.size ?: 0)) loadedCleanly = false
                _configs.value = root["providers"]?.jsonArray
                    ?.mapNotNull { runCatching { configOf(it.jsonObject) }.getOrNull() }.orEmpty()
                val uses = root["uses"]?.jsonObject
                // A file with a "uses" object is in the current format; otherwise role choices are
                // rebuilt from the older "roles" object. This must run after the configs are
                // loaded, because migrateRoles checks picks against them.
                _roles.value = uses?.let(::choicesOf) ?: migrateRoles(root["roles"]?.jsonObject)
            }.isFailure) loadedCleanly = false
        }
        if (keyFile.isFile) {
            // An unreadable key file leaves no keys; the configs survive and a key can be
            // entered again.
            runCatching {
                keys = json.parseToJsonElement(keyFile.readText()).jsonObject
                    .mapValues { (_, v) -> v.jsonPrimitive.content }
            }
        }
        // Order matters. migrate gives every config a provider, so repairStaleContextDefaults can
        // look up that provider's context settings. keepOnly then drops choices of configs that
        // failed to load, and prune runs last, once the roles are final.
        migrate()
        repairStaleContextDefaults()
        _roles.value = _roles.value.keepOnly(_configs.value.map { it.id }.toSet())
        prune()
        // Keep the file in step with the repaired state in memory, unless part of it could not
        // be read.
        if (configFile.isFile && loadedCleanly) {
            val canonical = configJson()
            // Rewrite only when the canonical form differs, so loading an already canonical file
            // writes nothing. A store with no config file writes nothing here.
            if (runCatching { configFile.readText() }.getOrNull() != canonical) {
                writeAtomically(configFile, canonical)
            }
        }
    }

    /**
     * Role choices from the older `roles` format: main keeps its saved pick or the first
     * config; Vision uses its saved pick, else main when main sees images, else off;
     * Light uses its saved pick or main.
     */
    private fun migrateRoles(old: JsonObject?): RoleChoices {
        // Legacy picks that name a config which did not load are ignored.
        val live = _configs.value.map { it.id }.toSet()
        fun legacy(role: ModelRole) = old?.get(role.name)?.jsonPrimitive?.content?.takeIf { it in live }
        // Main falls back to the first config, and stays null when there are no configs; in that
        // case Vision ends up Off.
        val main = legacy(ModelRole.Main) ?: _configs.value.firstOrNull()?.id
        val mainSeesImages = _configs.value.firstOrNull { it.id == main }?.capabilities?.vision == true
        val vision = when {
            legacy(ModelRole.Vision) != null -> RoleChoice.Model(legacy(ModelRole.Vision)!!)
            mainSeesImages -> RoleChoice.SameAsMain
            else -> RoleChoice.Off
        }
        val light = legacy(ModelRole.Light)?.let(RoleChoice::Model) ?: RoleChoice.SameAsMain
        return RoleChoices(main, vision, light)
    }

    /**
     * Give every config whose provider is missing a provider found or created by
     * connection, carrying over a key one of them had; then drop keys of providers that
     * no longer exist.
     */
    private fun migrate() {
        val groupIds = _providers.value.map { it.id }.toSet()
        val needsGroups = _configs.value.filterNot { it.providerId in groupIds }

        if (needsGroups.isNotEmpty()) {
            val assigned = mutableMapOf<String, Provider>()
            // Configs with the same connection key share one provider. For example, two configs
            // with the same kind, base URL and display name end up under a single provider that
            // holds both.
            for (bucket in needsGroups.groupBy { ProviderConnection.keyOf(it.kind, it.baseUrl, ProviderConnection.displayName(it)) }.values) {
                val head = bucket.first()
                val group = findOrAddProvider(
                    name = ProviderConnection.displayName(head),
                    kind = head.kind,
                    baseUrl = head.baseUrl,
                )
                for (cfg in bucket) assigned[cfg.id] = group
                // The first key any member had becomes the group's key.
                if (group.id !in keys) bucket.firstNotNullOfOrNull { keys[it.id] }
                    ?.let { keys = keys + (group.id to it) }
            }
            // The key file is written before configs are moved to their providers. The old
            // config-id entries are removed further down, once they no longer match a live
            // provider.
            writeAtomically(keyFile, keysJson())
            _configs.value = _configs.value.map { cfg ->
                assigned[cfg.id]?.let {
                    cfg.copy(providerId = it.id, kind = it.kind, baseUrl = it.baseUrl, name = it.name)
                } ?: cfg
            }
            // A config that lost its provider entry to a read failure keeps that entry on disk.
            if (loadedCleanly) writeConfig()
        }

        // Keys of providers that no longer exist are dropped, when the config loaded whole.
        val liveGroups = _providers.value.map { it.id }.toSet()
        // This also drops the per-config keys copied above, since config ids are not provider ids.
        if (loadedCleanly && keys.keys.any { it !in liveGroups }) {
            keys = keys.filterKeys { it in liveGroups }
            writeAtomically(keyFile, keysJson())
        }
    }

    // The repair changes memory only; load writes the file afterwards, because the canonical form
    // then differs.
    private fun repairStaleContextDefaults() {
        // A config still at the legacy default gets its preset's context window, unless
        // the user set a window for that model.
        val repairs = _configs.value.mapNotNull { cfg ->
            val old = ProviderPresets.forBaseUrl(cfg.baseUrl)?.capabilities
                ?.contextTokens?.takeIf { it != LEGACY_DEFAULT_CONTEXT_TOKENS } ?: return@mapNotNull null
            if (cfg.capabilities.contextTokens != LEGACY_DEFAULT_CONTEXT_TOKENS) {
                return@mapNotNull null
            }
            // A manual window for this model means the user set one, so the stored value stays as
            // it is.
            if (provider(cfg.providerId)?.contextSettings?.get(cfg.model)?.windowTokens != null) {
                return@mapNotNull null
            }
            cfg.id to old
        }.toMap()
        if (repairs.isEmpty()) return
        _configs.value = _configs.value.map { cfg ->
            repairs[cfg.id]?.let {
                cfg.copy(capabilities = cfg.capabilities.copy(contextTokens = it))
            } ?: cfg
        }
    }

    /**
     * A stored provider. A missing session header falls back to the preset's for the
     * same base URL.
     */
    private fun providerOf(o: JsonObject): Provider {
        // A missing id, name, kind or base URL, or an unknown kind name, throws; load's per-entry
        // runCatching then drops only this provider.
        val baseUrl = o.str("baseUrl")
        return Provider(
            id = o.str("id"),
            name = o.str("name"),
            kind = ProviderConfig.Kind.valueOf(o.str("kind")),
            baseUrl = baseUrl,
            models = o["models"]?.jsonArray?.map {
                val m = it.jsonObject
                ListedModel(
                    id = m.str("id"),
                    displayName = m["displayName"]?.jsonPrimitive?.content.orEmpty(),
                    toolCalls = m["toolCalls"]?.jsonPrimitive?.booleanOrNull,
                    vision = m["vision"]?.jsonPrimitive?.booleanOrNull,
                    contextTokens = m["contextTokens"]?.jsonPrimitive?.intOrNull,
                    reasoning = m["reasoning"]?.jsonPrimitive?.booleanOrNull,
                    endpoint = (m["api"] as? JsonObject)?.let { api ->
                        ModelProtocol.of(api["protocol"]?.jsonPrimitive?.content)?.let {
                            ModelEndpoint(it, api.str("baseUrl"), api["reasoningField"]?.jsonPrimitive?.content)
                        }
                    },
                    unsupportedApis = m["unsupportedApis"]?.jsonArray
                        ?.map { it.jsonPrimitive.content }.orEmpty(),
                    chat = m["chat"]?.jsonPrimitive?.booleanOrNull,
                    reasoningEfforts = m["reasoningEfforts"]?.jsonArray?.map { it.jsonPrimitive.content },
                    thinkingTypes = m["thinkingTypes"]?.jsonArray?.map { it.jsonPrimitive.content },
                    protocols = m["protocols"]?.jsonArray?.mapNotNull {
                        // Unknown protocol names are skipped, and a list that ends up empty is
                        // stored as null.
                        ModelProtocol.of(it.jsonPrimitive.content)
                    }?.takeIf { it.isNotEmpty() },
                )
            },
            sessionHeader = o["sessionHeader"]?.jsonPrimitive?.content
                ?: ProviderPresets.forBaseUrl(baseUrl)?.sessionHeader,
            verifiedModels = o["verifiedModels"]?.jsonArray
                ?.map { it.jsonPrimitive.content }?.toSet().orEmpty(),
            typedModels = o["typedModels"]?.jsonArray
                ?.map { it.jsonPrimitive.content }?.toSet().orEmpty(),
            signIn = o["signIn"]?.jsonPrimitive?.content,
            savedUntested = o["untested"]?.jsonPrimitive?.booleanOrNull ?: false,
            contextSettings = (o["contextSettings"] as? JsonObject).orEmpty().mapNotNull { (model, value) ->
                val settings = value as? JsonObject ?: return@mapNotNull null
                val saved = ModelContextSettings(
                    windowTokens = settings.positiveInt("windowTokens"),
                    triggerTokens = settings.positiveInt("triggerTokens"),
                )
                // Default pairs are not kept in memory, which matches how setModelContext stores
                // them.
                if (saved == ModelContextSettings()) null else model to saved
            }.toMap(),
            visionOverrides = (o["visionOverrides"] as? JsonObject).orEmpty().mapNotNull { (model, value) ->
                (value as? JsonPrimitive)?.booleanOrNull?.let { model to it }
            }.toMap(),
        )
    }

    // toolCalls, vision, contextTokens and reasoning are required, and a missing one throws, so
    // the entry is skipped. A missing providerId reads as empty, and migrate then gives that
    // config a provider.
    private fun configOf(o: JsonObject): ProviderConfig = ProviderConfig(
        id = o.str("id"),
        kind = ProviderConfig.Kind.valueOf(o.str("kind")),
        baseUrl = o.str("baseUrl"),
        model = o.str("model"),
        capabilities = Capabilities(
            toolCalls = o["toolCalls"]!!.jsonPrimitive.boolean,
            vision = o["vision"]!!.jsonPrimitive.boolean,
            contextTokens = o["contextTokens"]!!.jsonPrimitive.int,
            reasoning = o["reasoning"]!!.jsonPrimitive.boolean,
            groundingVerified = o["groundingVerified"]?.jsonPrimitive?.boolean ?: false,
            promptCaching = PromptCaching.of(o["promptCaching"]?.jsonPrimitive?.content),
        ),
        name = o["name"]?.jsonPrimitive?.content.orEmpty(),
        providerId = o["providerId"]?.jsonPrimitive?.content.orEmpty(),
    )

    private fun choicesOf(o: JsonObject): RoleChoices {
        var choices = RoleChoices()
        ModelRole.entries.forEach { role ->
            choiceFor(o, role)?.let { choices = choices.with(role, it) ?: choices }
        }
        val efforts = ModelRole.entries.mapNotNull { role ->
            val effort = runCatching {
                o[role.name]?.jsonObject?.get("reasoningEffort")?.jsonPrimitive?.content
            }.getOrNull()
            // An effort is kept only for a role that resolves to a model, and only when it is not
            // blank.
            if (choices.get(role) is RoleChoice.Model && !effort.isNullOrBlank()) role to effort else null
        }.toMap()
        return choices.copy(reasoningEfforts = efforts)
    }

    private fun choiceFor(o: JsonObject, role: ModelRole): RoleChoice? {
        // jsonObject throws when the element is not an object, so a malformed role entry reads as
        // "no choice".
        val object_ = runCatching { o[role.name]?.jsonObject }.getOrNull() ?: return null
        return when (object_["use"]?.jsonPrimitive?.content) {
            USE_MAIN -> RoleChoice.SameAsMain
            USE_NONE -> RoleChoice.Off
            USE_MODEL -> object_["config"]?.jsonPrimitive?.content?.let(RoleChoice::Model)
            else -> null
        }
    }

    private fun JsonObject.str(k: String): String = this[k]!!.jsonPrimitive.content

    /** A strictly positive int, else null. */
    private fun JsonObject.positiveInt(k: String): Int? =
        (this[k] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }

    private fun writeConfig() = writeAtomically(configFile, configJson())

    // [providers] is only overridden by setModelContext, which writes a proposed list before
    // adopting it.
    private fun configJson(providers: List<Provider> = _providers.value): String {
        return buildJsonObject {
            putJsonArray("services") {
                for (s in providers) addJsonObject {
                    put("id", s.id)
                    put("name", s.name)
                    put("kind", s.kind.name)
                    put("baseUrl", s.baseUrl)
                    s.sessionHeader?.let { put("sessionHeader", it) }
                    s.signIn?.let { put("signIn", it) }
                    // "untested" is written only when true, and load reads a missing value as
                    // false.
                    if (s.savedUntested) put("untested", true)
                    if (s.verifiedModels.isNotEmpty()) putJsonArray("verifiedModels") {
                        s.verifiedModels.forEach { add(it) }
                    }
                    if (s.contextSettings.isNotEmpty()) {
                        putJsonObject("contextSettings") {
                            s.contextSettings.forEach { (mid, c) ->
                                putJsonObject(mid) {
                                    c.windowTokens?.let { put("windowTokens", it) }
                                    c.triggerTokens?.let { put("triggerTokens", it) }
                                }
                            }
                        }
                    }
                    if (s.visionOverrides.isNotEmpty()) {
                        putJsonObject("visionOverrides") {
                            s.visionOverrides.forEach { (mid, sees) -> put(mid, sees) }
                        }
                    }
                    if (s.typedModels.isNotEmpty()) putJsonArray("typedModels") {
                        s.typedModels.forEach { add(it) }
                    }
                    // A null list is left out of the file, while an empty list is written as [].
                    // Loading maps a missing field back to null, and connect relies on that to
                    // tell "no list yet" from "an empty list".
                    s.models?.let { models ->
                        putJsonArray("models") {
                            models.forEach { m ->
                                addJsonObject {
                                    put("id", m.id)
                                    if (m.displayName.isNotEmpty()) put("displayName", m.displayName)
                                    m.toolCalls?.let { put("toolCalls", it) }
                                    m.vision?.let { put("vision", it) }
                                    m.contextTokens?.let { put("contextTokens", it) }
                                    m.reasoning?.let { put("reasoning", it) }
                                    m.reasoningEfforts?.let { efforts ->
                                        putJsonArray("reasoningEfforts") { efforts.forEach { add(it) } }
                                    }
                                    m.thinkingTypes?.let { types ->
                                        putJsonArray("thinkingTypes") { types.forEach { add(it) } }
                                    }
                                    m.chat?.let { put("chat", it) }
                                    m.endpoint?.let { endpoint ->
                                        putJsonObject("api") {
                                            put("protocol", endpoint.protocol.wire)
                                            put("baseUrl", endpoint.baseUrl)
                                            endpoint.reasoningField?.let { put("reasoningField", it) }
                                        }
                                    }
                                    if (m.unsupportedApis.isNotEmpty()) putJsonArray("unsupportedApis") {
                                        m.unsupportedApis.forEach { add(it) }
                                    }
                                    m.protocols?.takeIf { it.isNotEmpty() }?.let { protocols ->
                                        putJsonArray("protocols") { protocols.forEach { add(it.wire) } }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The file keeps the field names load reads: configs go under "providers" and
            // providers under "services".
            putJsonArray("providers") {
                for (c in _configs.value) addJsonObject {
                    put("id", c.id)
                    put("providerId", c.providerId)
                    put("name", c.name)
                    put("kind", c.kind.name)
                    put("baseUrl", c.baseUrl)
                    put("model", c.model)
                    put("toolCalls", c.capabilities.toolCalls)
                    put("vision", c.capabilities.vision)
                    put("contextTokens", c.capabilities.contextTokens)
                    put("reasoning", c.capabilities.reasoning)
                    put("groundingVerified", c.capabilities.groundingVerified)
                    put("promptCaching", c.capabilities.promptCaching.wire)
                }
            }
            putJsonObject("uses") {
                for (role in ModelRole.entries) {
                    when (val choice = _roles.value.get(role)) {
                        is RoleChoice.Model -> putJsonObject(role.name) {
                            put("use", USE_MODEL)
                            put("config", choice.configId)
                            _roles.value.reasoningEfforts[role]?.let { put("reasoningEffort", it) }
                        }
                        RoleChoice.SameAsMain -> putJsonObject(role.name) { put("use", USE_MAIN) }
                        RoleChoice.Off -> putJsonObject(role.name) { put("use", USE_NONE) }
                        // A role with no choice is left out. choicesOf then leaves that role at
                        // the RoleChoices default.
                        null -> {}
                    }
                }
            }
        }.toString()
    }

    private fun keysJson(): String = buildJsonObject {
        for ((k, v) in keys) put(k, v)
    }.toString()

    /**
     * Write to a sibling temp file, then swap it in with a rename: a process killed
     * mid-write leaves the old file intact instead of a half-written one.
     */
    private fun writeAtomically(f: File, text: String) {
        val temp = File(f.parentFile, "${f.name}.tmp")
        temp.writeText(text)
        // On a platform where rename will not replace an existing file, this returns false; the
        // target is then deleted and the rename tried once more, which throws if it still fails.
        // Every caller holds the store's lock or runs from init, so no two writers share the fixed
        // temp name at once.
        if (!temp.renameTo(f)) {
            f.delete() // a platform whose rename won't overwrite
            check(temp.renameTo(f)) { "cannot write ${f.name}" }
        }
    }

    private fun encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    private fun decode(s: String): ByteArray = Base64.getDecoder().decode(s)

    companion object {
        private const val CONFIG_FILE = "providers.json"
        private const val KEY_FILE = "provider-keys.json"
        private const val CHATGPT_HOST_FILE = "chatgpt-host.json"

        private const val PROBE_MAX_TOKENS = 1024
        /** The provider name a ChatGPT connection auto-syncs under. */
        const val CHATGPT_NAME = "ChatGPT"

        /** The provider name an xAI account auto-syncs under. */
        const val XAI_NAME = "xAI / Grok"
        private const val XAI_ACCOUNT = "xAI"

        /** The provider name an OpenRouter sign-in auto-syncs under. */
        const val OPENROUTER_NAME = "OpenRouter"

        /**
         * The [Provider.signIn] marker an OpenRouter sign-in stamps on its row. It is what
         * makes a provider an OpenRouter connection by identity rather than by name or
         * endpoint.
         */
        const val OPENROUTER_SIGN_IN = "openrouter"
        private const val USE_MAIN = "main"
        private const val USE_MODEL = "model"
        private const val USE_NONE = "none"
        // Placeholder id for the probe config.
        private const val PROBE_ID = "probe"
        private const val PROBE_SYSTEM =
            "This is a connection test. Call the get_time tool now. Do not answer with text."
        // The context window configs were once saved with by default.
        private const val LEGACY_DEFAULT_CONTEXT_TOKENS = 64_000
        private const val PROBE_TEXT = "What time is it? Use the get_time tool."

        private val PROBE_TOOL = ToolSpec(
            "get_time",
            "Returns the current time.",
            """{"type":"object","properties":{}}""",
        )
        // Long read timeout for model replies.
        private val http: OkHttpClient by lazy {
            // Both clients live in the companion, so every store in the process shares them and
            // the proxy setup.
            NetProxy.shared.client(OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS))
        }
        // Shorter read timeout for model listing and sign-in.
        private val shortHttp: OkHttpClient by lazy {
            NetProxy.shared.client(OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS))
        }
        private val catalog: ModelCatalog by lazy { ModelCatalog(shortHttp) }
        private val defaultChatGptAuth: ChatGptAuth by lazy { ChatGptAuth(shortHttp) }
        private val defaultOpenRouterAuth: OpenRouterAuth by lazy { OpenRouterAuth(shortHttp) }
        private val defaultXaiAuth: XaiAuth by lazy { XaiAuth(shortHttp) }

        /** The same long-read transport the model clients use. */
        val modelHttp: OkHttpClient get() = http

        /**
         * Fetch what a credential can actually use — the model-picker catalog. No
         * client instance involved, so listing works for a key that has never been saved.
         */
        suspend fun listAvailable(
            kind: ProviderConfig.Kind,
            baseUrl: String,
            apiKey: String?,
            headers: Map<String, String>,
        ): ModelListResult = when (kind) {
            ProviderConfig.Kind.OpenAiCompat,
            ProviderConfig.Kind.OpenAiResponses,
            ProviderConfig.Kind.ChatGpt,
            ProviderConfig.Kind.Xai,
            -> catalog.openAiCompat(baseUrl, apiKey, headers)
            ProviderConfig.Kind.Anthropic ->
                catalog.anthropic(baseUrl, apiKey.orEmpty(), headers)
            ProviderConfig.Kind.Gemini -> catalog.gemini(baseUrl, apiKey.orEmpty(), headers)
        }

        /** The endpoint adapter and base URL to drive [cfg], honouring a resolved [endpoint] override. */
        internal fun adapterFor(
            cfg: ProviderConfig,
            endpoint: ModelEndpoint?,
        ): Pair<ProviderConfig.Kind, String> = if (endpoint != null && cfg.kind != ProviderConfig.Kind.Xai) {
            ProviderConfig.Kind.of(endpoint.protocol) to endpoint.adapterBaseUrl
        } else {
            cfg.kind to cfg.baseUrl
        }

        /** Production wiring: real key storage. */
        fun create(context: Context, usage: UsageSink, userAgent: String): ProviderStore =
            ProviderStore(
                File(context.applicationContext.filesDir, "settings"),
                KeystoreKeyCipher(),
                usage,
                userAgent = userAgent,
            )

        /** The process's shared store, held by the Application. */
        fun get(context: Context): ProviderStore = when (val owner = context.applicationContext) {
            is Owner -> owner.providers
            else -> error(
                "the Application (${context.applicationContext.javaClass.name}) must " +
                    "implement ProviderStore.Owner to give the model settings",
            )
        }
    }

    /** Implemented by the Application, which holds the process's one [ProviderStore]. */
    interface Owner {
        val providers: ProviderStore
    }
}
