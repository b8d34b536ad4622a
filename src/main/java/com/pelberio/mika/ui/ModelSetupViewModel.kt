package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.chatgpt.SignInException
import com.pelberio.mika.core.chatgpt.SignInFailure
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.net.ProxyFailure
import com.pelberio.mika.core.oauth.AccountSignInException
import com.pelberio.mika.core.oauth.AccountSignInFailure
import com.pelberio.mika.core.oauth.DeviceChallenge
import com.pelberio.mika.core.oauth.signInWithOpenRouter
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccountOutcome
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.DevicePrompt
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProbeResult
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.SystemCapability
import com.pelberio.mika.voice.Transcriber

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * State and actions for the Models page: the add form, model probing,
 * account sign-ins, role picks and speech picks.
 */
class ModelSetupViewModel(
    internal val store: ProviderStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val browser: SignInBrowser? = null,
    private val signIns: ChatGptSignIns = ChatGptSignIns(scope),
    /** Null disables the speech choice. */
    private val speech: SpeechSettings? = null,
    private val systemSpeech: () -> SystemCapability = { SystemCapability(false, false) },
    /** Builds a transcriber from the provider's client headers. */
    private val transcriber: (Provider) -> Transcriber = { p ->
        Transcriber(ProviderStore.modelHttp, store.clientHeaders(p))
    },
) {
    // The first value is already filled from the store, before the collectors below have run.
    private val _state = MutableStateFlow(snapshot(ModelSetupUi(form = AddForm.of(ProviderPresets.all.first()))))
    val state: StateFlow<ModelSetupUi> = _state.asStateFlow()
    private val _speechProbe = MutableStateFlow<Map<String, String>>(emptyMap())
    val speechProbe: StateFlow<Map<String, String>> = _speechProbe.asStateFlow()

    /** In-flight listing per provider, so a second refresh of the same provider is skipped. */
    private val refreshJobs: MutableMap<String, Job> = LinkedHashMap()

    init {
        /** Every store change reaches the page here. */
        scope.launch {
            // Each source is a state flow, so this runs once at start and then on every change.
            // sync() recaptures everything, so which source fired does not matter.
            merge(
                store.providers,
                store.configs,
                store.roles,
            ).collect {
                sync()
            }
        }
        speech?.let { s ->
            scope.launch {
                s.choice.collect {
                    sync()
                }
            }
        }
        /** Sign-ins run on [signIns]; their progress reaches the page through its flows. */
        scope.launch {
            signIns.running.collect { running ->
                _state.update { it.copy(chatGptSignIn = if (running) ListState.Running else ListState.Idle) }
            }
        }
        scope.launch {
            signIns.device.collect { d ->
                _state.update { it.copy(accountSignIn = it.accountSignIn.copy(device = d)) }
            }
        }
        scope.launch {
            signIns.outcome.collect { o ->
                if (o == null) return@collect
                _state.update { ui ->
                    ui.copy(
                        signInNotice = o.providerId,
                        accountSignIn = AccountSignInUi(nonce = ui.accountSignIn.nonce + 1, failure = o.failure),
                    )
                }
            }
        }
    }

    /** The store rewrites the whole list on any change, so recapture it all. */
    private fun snapshot(ui: ModelSetupUi): ModelSetupUi {
        val providers = store.providers.value
        val configs = store.configs.value
        val roles = store.roles.value
        return ui.copy(
            providers = providers,
            configs = configs,
            roles = roles,
            keyedIds = providers.filter { store.hasKey(it.id) }.map { it.id }.toSet(),
            chatGptAccount = store.chatGptProvider()?.let {
                val s = store.chatGptSession(it.id)
                // A missing session counts as signed out, with an empty email.
                ChatGptAccount(s?.email.orEmpty(), s?.signedIn == true)
            },
            xaiAccount = store.xaiProvider()?.let {
                val s = store.accountSession(it.id)
                SubscriptionAccount(s?.label.orEmpty(), s?.signedIn == true)
            },
            openRouterAccount = store.openRouterAccount()?.let {
                // An OpenRouter account counts as signed in exactly when it has a key. It has no
                // label.
                SubscriptionAccount("", store.hasKey(it.id))
            },
            speechChoice = speech?.choice?.value ?: SpeechChoice.Auto,
            systemSpeech = systemSpeech(),
        )
    }

    private fun sync() = _state.update { snapshot(it) }

    private var testJob: Job? = null

    fun openForm() = _state.update { it.copy(formOpen = true) }

    /** Cancels a running test and resets the form to the first preset. */
    fun closeForm() {
        // Cancelling stops a running test from writing its result into a form that has been
        // closed.
        testJob?.cancel()
        _state.update { it.copy(formOpen = false, form = AddForm.of(ProviderPresets.all.first())) }
    }

    fun selectPreset(label: String) {
        val preset = AddForm.presetFor(label)
        // Choosing the current preset again does nothing, so it does not reset the other fields.
        if (preset.label == _state.value.form.preset) return
        /** Switching preset fills the form in but must not throw away a key already typed. */
        val typedKey = _state.value.form.apiKey
        edit { AddForm.of(preset).copy(apiKey = typedKey) }
    }

    fun setKind(kind: ProviderConfig.Kind) = edit { it.copy(kind = kind, noList = false) }
    fun setBaseUrl(url: String) = edit { it.copy(baseUrl = url, noList = false) }
    fun setApiKey(key: String) = edit { it.copy(apiKey = key) }
    fun setModel(model: String) = edit { it.copy(model = model) }
    // Turning manual off clears the model unless noList is set. Turning it on keeps the model.
    fun setManual(on: Boolean) = edit { it.copy(manual = on, model = if (on || it.noList) it.model else "") }

    /** The display name, capped at [MAX_NAME] code points. */
    fun setName(name: String) = edit { f ->
        f.copy(name = if (name.codePointCount(0, name.length) > MAX_NAME) name.substring(0, name.offsetByCodePoints(0, MAX_NAME)) else name)
    }

    /** Any edit cancels a running test and drops its result. */
    private fun edit(change: (AddForm) -> AddForm) {
        testJob?.cancel()
        // A Failed or Running state from the old values is dropped, so it is never shown beside
        // the new ones.
        _state.update { s -> s.copy(form = change(s.form).copy(listState = ListState.Idle)) }
    }

    /** Lists the provider's models, probes them and saves the provider. */
    fun testAndSave() {
        // The form is read once, before launching. Any later edit cancels this job, so it never
        // saves values other than the ones the user submitted.
        val form = _state.value.form
        if (!form.canTest) return
        testJob?.cancel()
        // Notes from an earlier probe are cleared before the new run.
        _state.update { it.copy(form = it.form.copy(listState = ListState.Running), probeNote = null, probeStatus = null) }
        testJob = scope.launch {
            val typed = form.model.trim()
            val listed = withContext(io) { store.listModels(form.kind, form.baseUrl, form.apiKey) }
            // A catalogue that is not supported, or a typed model name, lets the test go on with an
            // empty list; any other failure stops here, switched to manual entry so a model name can be typed.
            if (listed is ModelListResult.Failed && listed.reason != ListFailure.NotSupported && typed.isEmpty()) {
                _state.update { it.copy(form = it.form.copy(listState = ListState.Failed(listed.message), manual = true)) }
                return@launch
            }
            val models = (listed as? ModelListResult.Ok)?.models ?: emptyList()
            // With nothing listed and no model typed there is nothing to test: the form asks for a
            // model name, or a save without a test, instead.
            if (models.isEmpty() && typed.isEmpty()) {
                _state.update { it.copy(form = it.form.copy(listState = ListState.Idle, noList = true)) }
                return@launch
            }
            val verdict = if (typed.isEmpty()) probe(form, form.baseUrl, form.apiKey, models) else probeTyped(form, typed, models)
            when (verdict) {
                is ListProbe.Done -> {
                    withContext(io) { connect(form, models, verdict.main) }
                    _state.update {
                        snapshot(it.copy(formOpen = false, form = AddForm.of(ProviderPresets.all.first()), probeNote = probeNote(verdict)))
                    }
                }
                is ListProbe.Blocked ->
                    _state.update { it.copy(form = it.form.copy(listState = ListState.Failed(verdict.message))) }
            }
        }
    }

    /** Saves the form without probing, where [AddForm.canSaveUntested] allows it. */
    fun saveWithoutTest() {
        val form = _state.value.form
        if (!form.canSaveUntested) return
        testJob?.cancel()
        _state.update { it.copy(form = it.form.copy(listState = ListState.Running), probeNote = null, probeStatus = null) }
        testJob = scope.launch {
            // The provider is saved with no listing and no main model.
            withContext(io) { connect(form, emptyList(), null, untested = true) }
            _state.update { snapshot(it.copy(formOpen = false, form = AddForm.of(ProviderPresets.all.first()))) }
        }
    }

    /** Saves the form's provider and listing; [main], the model that called the tool, becomes the main model when none is set. */
    private fun connect(form: AddForm, models: List<ListedModel>, main: String?, untested: Boolean = false) {
        val p = store.connect(form.providerName, form.kind, form.baseUrl, form.apiKey.trim().ifEmpty { null }, models, form.sessionHeader,
            verified = setOfNotNull(main), typed = setOfNotNull(form.model.trim().ifEmpty { null }), untested = untested)
        if (main != null && store.roles.value.main == null) use(ModelRole.Main, p, main, ModelOptions.ofProvider(p, store.list()))
    }

    /** A candidate that was not taken, and why. */
    private data class Rejected(
        val model: String,
        val reason: String,
        val notAvailable: Boolean,
        /** The server refused the request rather than the model. */
        val serverSide: Boolean = false,
        /** Rejected for its protocol without being probed. */
        val skipped: Boolean = false,
    )

    private interface ListProbe {
        /** [main] null means none of the candidates called a tool. */
        data class Done(val main: String?, val rejected: List<Rejected>) : ListProbe

        /** A failure not caused by any one model. */
        data class Blocked(val message: String) : ListProbe
    }

    /**
     * Asks the provider whether each candidate can call a tool, best-ranked
     * first, and takes the first that does. At most [PROBE_CANDIDATES] are tried.
     */
    private suspend fun probe(f: AddForm, baseUrl: String, key: String, models: List<ListedModel>): ListProbe {
        // Account kinds are not probed. Done with no main and no rejections saves without a main
        // model and shows no note.
        if (f.kind == ProviderConfig.Kind.ChatGpt || f.kind == ProviderConfig.Kind.Xai) return ListProbe.Done(null, emptyList())
        // Capabilities come from the preset whose base URL matches, or from the custom preset
        // otherwise.
        val caps = ProviderPresets.forBaseUrl(baseUrl)?.capabilities ?: ProviderPresets.custom.capabilities
        val listed = ModelOptions.merge(models, caps)
        /**
         * A listed model that names no endpoint and does not speak this kind's
         * protocol is set aside instead of probed.
         */
        val reachable = ArrayList<String>()
        val crossings = ArrayList<String>()
        for (id in ModelOptions.candidates(listed, f.familyTokens)) {
            val hit = models.firstOrNull { it.id == id }
            // An id missing from the listing, or with no protocols given, counts as reachable,
            // because the null checks make the second test false. Only a listed model with no
            // endpoint whose known protocols lack this kind's protocol is set aside.
            if (hit?.endpoint == null && hit?.protocols?.contains(f.kind.protocol) == false) {
                crossings.add(id)
            } else {
                reachable.add(id)
            }
        }
        /** Every candidate spoke the wrong protocol: report them without probing. */
        if (reachable.isEmpty() && crossings.isNotEmpty()) {
            val why = tr(R.string.model_reason_wrong_protocol)
            // Only the first PROBE_CANDIDATES set-aside models are reported, each marked skipped.
            return ListProbe.Done(null, crossings.take(PROBE_CANDIDATES).map { Rejected(it, why, false, skipped = true) })
        }
        /** With no candidates, fall back to the first listed option. */
        val candidates = reachable.ifEmpty { listOfNotNull(listed.firstOrNull()?.id) }
        var unusable: String? = null
        val rejected = ArrayList<Rejected>()
        for ((i, id) in candidates.take(PROBE_CANDIDATES).withIndex()) {
            // first() throws NoSuchElementException if a candidate id is not among the listed
            // options.
            val option = listed.first { it.id == id }
            val listedModel = models.firstOrNull { it.id == id }
            when (val verdict = probeModel(f.kind, baseUrl, key, f.sessionHeader, id, listedModel?.endpoint, option.capabilities, f.exampleKind, listMissing = false)) {
                ProbeOutcome.Passed -> return ListProbe.Done(id, rejected)
                is ProbeOutcome.NoToolCall ->
                    rejected.add(Rejected(id, tr(R.string.model_reason_no_tools), false))
                is ProbeOutcome.Failed -> {
                    val reason = verdict.modelReason
                    if (reason == null) {
                        /**
                         * Not the model's fault. On the first candidate, or after a
                         * server-side refusal, the provider itself is the problem.
                         */
                        if (unusable != null || i == 0) return ListProbe.Blocked(verdict.message)
                        rejected.add(Rejected(id, verdict.message, false))
                        break
                    }
                    rejected.add(Rejected(id, reason, verdict.notAvailable, verdict.serverSide))
                    // Only the first server-side message is kept. Server errors carry a model
                    // reason, so the loop goes on to the next candidate.
                    if (verdict.serverSide) unusable = unusable ?: verdict.message
                }
            }
        }
        // Example: three candidates that all get HTTP 500 give Blocked with the first server
        // message. One not-found plus two HTTP 500s gives Done(null), and the note lists all
        // three.
        if (rejected.isNotEmpty() && rejected.all { it.serverSide }) return ListProbe.Blocked(unusable ?: rejected.first().reason)
        return ListProbe.Done(null, rejected)
    }

    /** Probes the model the user typed; its listed entry, if any, refines the preset's capabilities and supplies the endpoint. */
    private suspend fun probeTyped(f: AddForm, model: String, models: List<ListedModel>): ListProbe {
        val known = models.firstOrNull { it.id == model }
        val caps = (ProviderPresets.forBaseUrl(f.baseUrl) ?: ProviderPresets.custom).capabilities
        val capabilities = known?.let { ModelOptions.merge(listOf(it), caps).firstOrNull()?.capabilities } ?: caps
        // Nothing is saved on a failure, and the form keeps its input so the user can retry.
        return when (val outcome = probeModel(f.kind, f.baseUrl, f.apiKey.trim().ifEmpty { null }, f.sessionHeader, model, known?.endpoint,
            capabilities, f.exampleKind, listMissing = models.isEmpty() && f.isCustom)) {
            ProbeOutcome.Passed -> ListProbe.Done(model, emptyList())
            is ProbeOutcome.NoToolCall -> ListProbe.Done(null, listOf(Rejected(model, tr(R.string.model_reason_no_tools), false)))
            is ProbeOutcome.Failed -> ListProbe.Blocked(outcome.message)
        }
    }

    /** What said no, and to which model. */
    private fun probeNote(done: ListProbe.Done): String? {
        if (done.rejected.isEmpty()) return null
        // The tried names are joined with the localized list separator, in the order they were
        // rejected.
        val tried = done.rejected.joinToString(tr(R.string.list_sep)) { it.model }
        val first = done.rejected.first()
        /** A fallback was found, so the message says what was refused and what was chosen. */
        val adopted = done.main
        if (adopted != null) return tr(R.string.model_probe_fallback, tried, first.reason, adopted)
        /** All skipped means none was probed: each was set aside for its protocol. */
        val discarded = done.rejected.all { it.skipped }
        val intro =
            when {
                discarded -> tr(R.string.model_probe_none_usable_protocol, first.model, first.reason)
                done.rejected.size == 1 -> tr(R.string.model_probe_none_usable, first.model, first.reason)
                else -> tr(R.string.model_probe_none_usable, first.model, first.reason) + "\n" +
                    if (done.rejected.all { it.notAvailable }) tr(R.string.model_probe_tried_unavailable, tried) else tr(R.string.model_probe_tried, tried)
            }
        return intro
    }

    /** The result of one tool-call probe. */
    private sealed interface ProbeOutcome {
        /** Called the tool. */
        data object Passed : ProbeOutcome

        /** Answered without calling the tool. */
        data class NoToolCall(val model: String) : ProbeOutcome

        /** No usable answer. [modelReason] is null when the cause is not the model. */
        data class Failed(
            val message: String,
            val modelReason: String? = null,
            /** The model exists but cannot be called. */
            val notAvailable: Boolean = false,
            /** The server rejected the request. */
            val serverSide: Boolean = false,
        ) : ProbeOutcome
    }

    /**
     * One tool-call request against the provider, limited to [PROBE_TIMEOUT_MS].
     * [listMissing] picks the not-found wording for when the model listing failed.
     */
    private suspend fun probeModel(
        kind: ProviderConfig.Kind,
        baseUrl: String,
        key: String?,
        sessionHeader: String?,
        model: String,
        endpoint: ModelEndpoint?,
        caps: Capabilities,
        /** The kind whose model example is shown when the model is not found. */
        exampleKind: ProviderConfig.Kind,
        listMissing: Boolean,
    ): ProbeOutcome {
        val result =
            try {
                withContext(io) {
                    withTimeout(PROBE_TIMEOUT_MS) {
                        store.probe(kind, baseUrl, key, sessionHeader, model, endpoint, caps)
                    }
                }
            } catch (c: TimeoutCancellationException) {
                val shown = tr(R.string.model_probe_timeout, model, (PROBE_TIMEOUT_MS / 1000).toInt())
                return ProbeOutcome.Failed(shown, modelReason = null)
            }
        return when (result) {
            ProbeResult.ToolCalled -> ProbeOutcome.Passed
            ProbeResult.NoToolCall -> ProbeOutcome.NoToolCall(model)
            is ProbeResult.Failed ->
                when (val f = result.error) {
                    is ModelError.ModelNotAvailable -> {
                        // The detail falls back to the error message, then to nothing.
                        val detail = f.detail.ifEmpty { f.message ?: "" }
                        ProbeOutcome.Failed(
                            tr(R.string.model_probe_not_available, model, detail),
                            modelReason = tr(R.string.model_reason_not_available, detail),
                            notAvailable = true,
                        )
                    }
                    is ModelError.ToolsUnsupported ->
                        ProbeOutcome.Failed(tr(R.string.model_probe_no_tools_pick, model), modelReason = tr(R.string.model_reason_no_tools))
                    is ModelError.ModelNotFound -> {
                        val hint = if (listMissing) {
                            tr(R.string.model_probe_not_found_no_list, model, ModelSetupCopy.modelExample(exampleKind))
                        } else {
                            tr(R.string.model_probe_not_found, model, ModelSetupCopy.modelExample(exampleKind))
                        }
                        ProbeOutcome.Failed(hint, modelReason = tr(R.string.model_reason_not_found))
                    }
                    is ModelError.Server ->
                        ProbeOutcome.Failed(tr(R.string.model_probe_failed, model, f.message ?: ""), modelReason = tr(R.string.model_reason_server, "HTTP ${f.status}"), serverSide = true)
                    /** A proxy failure is about the network, not the model. */
                    is ModelError.Proxy ->
                        ProbeOutcome.Failed(tr(R.string.model_probe_failed, model, proxyReason(f)))
                    else -> ProbeOutcome.Failed(tr(R.string.model_probe_failed, model, f.message ?: ""))
                }
        }
    }

    /** Probes a model of a saved provider, with capabilities and route taken from its stored listing. */
    private suspend fun probeSaved(p: Provider, id: String): ProbeOutcome {
        val caps = ModelOptions.ofProvider(p, store.list()).firstOrNull { it.id == id }?.capabilities
            ?: ModelOptions.baseOf(p)
        val route = p.models?.firstOrNull { it.id == id }?.endpoint
        return probeModel(
            p.kind,
            p.baseUrl,
            store.providerKey(p.id),
            p.sessionHeader,
            id,
            route,
            caps,
            /** The host's preset names the example kind; the stored kind is the fallback. */
            exampleKind = ProviderPresets.forHost(p.baseUrl)?.kind ?: p.kind,
            listMissing = false,
        )
    }

    /** Starts the ChatGPT browser sign-in. Does nothing while another sign-in is running. */
    fun signInWithChatGpt() {
        val b = browser ?: return
        // The page flag is set at once below, so a second tap is refused even before the running
        // flow of signIns turns true.
        if (_state.value.chatGptSignIn == ListState.Running || signIns.running.value) return
        _state.update { it.copy(chatGptSignIn = ListState.Running, chatGptLinked = false) }
        signIns.start {
            /** The pair is the listing warning, or null, and whether the account was linked. */
            val result = try {
                withContext(io) { SignInWithChatGptAction(this@ModelSetupViewModel, b)() }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // Any other exception is wrapped as a network failure so it gets one failure
                // wording.
                val s = e as? SignInException ?: SignInException(SignInFailure.Network, e.message ?: "", e)
                signIns.recordFailure(s)
                // The browser hands control back to the app on the failure path as well as on
                // success.
                b.returnToApp()
                _state.update { it.copy(chatGptSignIn = ListState.Failed(ModelsCopy.chatGptFailure(s.reason, s.code))) }
                return@start
            }
            val (warn, linked) = result
            b.returnToApp()
            val providerId = store.chatGptProvider()?.id
            _state.update {
                snapshot(it.copy(
                    formOpen = false,
                    /** A listing warning is shown on the provider's row; otherwise any old one is cleared. */
                    listing = if (warn == null || providerId == null) it.listing - (providerId ?: "") else it.listing + (providerId to ListState.Failed(warn)),
                    chatGptSignIn = ListState.Idle,
                    chatGptWelcome = linked,
                ))
            }
        }
    }

    /** Abandons the browser step. */
    fun cancelChatGptSignIn() {
        signIns.cancel()
        _state.update { it.copy(chatGptSignIn = ListState.Idle) }
    }

    fun dismissChatGptWelcome() = _state.update { it.copy(chatGptWelcome = false) }

    /** Starts a browser sign-in for an account provider. Does nothing while another sign-in is running. */
    fun signInWithAccount(provider: AccountProvider) {
        val b = browser ?: return
        if (signIns.running.value) return
        if (_state.value.accountSignIn.running || _state.value.chatGptSignIn == ListState.Running) return
        _state.update { it.copy(accountSignIn = AccountSignInUi(provider, true)) }
        // If start() does not register the sign-in, the page state set just above is reset so the
        // page does not stay busy.
        val registered = signIns.start(provider.target, tr(R.string.account_signin_notif_title), tr(R.string.account_signin_notif_body)) {
            try {
                /** The pair is the saved provider and the listing failure, or null. */
                val (p, failed) = withContext(io) {
                    val (connected, listed) = if (provider == AccountProvider.OpenRouter) connectOpenRouter(b) else connectXai(b)
                    // Only a failed listing is kept. A successful one is already saved with the
                    // account.
                    connected to (listed as? ModelListResult.Failed)
                }
                b.returnToApp()
                _state.update { it.copy(listing = if (failed != null) it.listing + (p.id to ListState.Failed(failed.message)) else it.listing - p.id) }
                // The page learns of the result through the outcome collector in init, which sets
                // the notice and resets the account sign-in state.
                signIns.finishAccount(AccountOutcome(provider.target, p.id))
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                val s = e as? AccountSignInException ?: AccountSignInException(AccountSignInFailure.Network, cause = e)
                // The failure is recorded before the outcome is published.
                signIns.recordAccountFailure(provider.name, s.reason.name, s.code)
                b.returnToApp()
                signIns.finishAccount(AccountOutcome(provider.target, null, ModelsCopy.accountFailure(s)))
            }
        }
        if (!registered) _state.update { it.copy(accountSignIn = AccountSignInUi()) }
    }

    /** Signs in to xAI, lists its models and saves the account; returns the provider and the listing result. */
    private suspend fun connectXai(b: SignInBrowser): Pair<Provider, ModelListResult> {
        val session = store.xaiAuth.signIn({ url -> b.open(url) }, ::publishDevice)
        val fresh = store.xaiProvider()
        // A blank API base from the session falls back to xAI's public endpoint.
        val base = session.apiBase.ifBlank { "https://api.x.ai/v1" }
        val listed = store.listModels(ProviderConfig.Kind.Xai, base, session.accessToken)
        // If listing fails, the provider's previously stored models are reused, so a failed
        // listing does not erase them. Otherwise the list is empty.
        val models = (listed as? ModelListResult.Ok)?.models ?: fresh?.models ?: emptyList()
        return store.connectAccount(session, models) to listed
    }

    /** Signs in to OpenRouter, lists its models and saves the key; returns the provider and the listing result. */
    private suspend fun connectOpenRouter(b: SignInBrowser): Pair<Provider, ModelListResult> {
        val key = signInWithOpenRouter(store.openRouterAuth, { url -> b.open(url) }, page = { failed ->
            b.page(failed?.let(ModelsCopy::accountFailure))
        })
        val fresh = store.openRouterAccount()
        val base = "https://openrouter.ai/api/v1"
        val listed = store.listModels(ProviderConfig.Kind.OpenAiCompat, base, key)
        val models = (listed as? ModelListResult.Ok)?.models ?: fresh?.models ?: emptyList()
        return store.connectOpenRouter(key, models) to listed
    }

    /** Shows the device code through [signIns]. */
    private fun publishDevice(c: DeviceChallenge) {
        // The complete URI is preferred when the server gives one.
        val uri = c.verificationUriComplete ?: c.verificationUri
        // The expiry is stored as an absolute time in ms. For example, expiresInSec 900 gives now
        // plus 900_000.
        signIns.showDevice(DevicePrompt(c.userCode, uri, System.currentTimeMillis() + c.expiresInSec * 1000L))
    }

    /** Abandons the browser step. */
    fun cancelAccountSignIn() {
        signIns.cancel()
        _state.update { it.copy(accountSignIn = AccountSignInUi()) }
    }

    fun dismissAccountFailure() = _state.update { it.copy(accountSignIn = AccountSignInUi()) }

    /** Clears the signed-in notice once it has been shown. */
    fun signedInShown() = _state.update { it.copy(signInNotice = null) }

    fun signOutAccount(providerId: String) {
        scope.launch {
            // An OpenRouter sign-in is a key, not an account session: signing out wipes that key.
            withContext(io) {
                if (store.provider(providerId)?.signIn == ProviderStore.OPENROUTER_SIGN_IN) store.signOutOpenRouter(providerId)
                else store.signOutAccount(providerId)
            }
            _state.update { snapshot(it.copy(listing = it.listing - providerId)) }
        }
    }

    /** Picks the provider's default main model, or its first one, as the main model. */
    fun useAsMain(providerId: String) {
        val p = store.provider(providerId) ?: return
        val options = ModelOptions.ofProvider(p, store.list())
        val model = ModelOptions.defaultMain(options) ?: options.firstOrNull()?.id ?: return
        pick(ModelRole.Main, providerId, model)
    }

    fun signOutChatGpt(providerId: String) {
        scope.launch {
            val credsGone = withContext(io) { store.signOutChatGpt(providerId) }
            /** Credentials that could not be removed leave the account shown as linked. */
            _state.update { snapshot(it.copy(listing = it.listing - providerId, chatGptLinked = !credsGone)) }
        }
    }

    /** Stored per role, not on the model. */
    fun setReasoningEffort(role: ModelRole, effort: String?) {
        store.setReasoningEffort(role, effort)
        sync()
    }

    fun setModelContext(configId: String, settings: ModelContextSettings): Boolean {
        val nothingSaid = store.setModelContext(configId, settings)
        sync()
        // The store's result is returned unchanged.
        return nothingSaid
    }

    fun setModelVision(providerId: String, model: String, sees: Boolean) {
        store.setModelVision(providerId, model, sees)
        sync()
    }

    /** Uses the trimmed model for the role; an empty model is ignored. */
    fun pick(role: ModelRole, providerId: String, model: String) {
        val id = model.trim()
        if (id.isEmpty()) return
        scope.launch {
            withContext(io) {
                store.provider(providerId)?.let { p -> use(role, p, id, ModelOptions.ofProvider(p, store.list())) }
            }
            /** Auto-probe results belong to the model being replaced. */
            _state.update { s ->
                snapshot(if (role == ModelRole.Main) s.copy(probeNote = null, probeStatus = null) else s)
            }
        }
    }

    fun choose(role: ModelRole, choice: RoleChoice) {
        scope.launch {
            withContext(io) { store.choose(role, choice) }
            sync()
        }
    }

    /**
     * Probes a hand-typed model before saving it, and reports a refusal on the
     * provider's row. [onPicked] runs only after a save.
     */
    fun pickManual(role: ModelRole, providerId: String, model: String, onPicked: () -> Unit = {}) {
        val id = model.trim()
        // Only one manual pick runs per provider, while picks for other providers may run at the
        // same time.
        if (id.isEmpty() || _state.value.manualPick[providerId] == ListState.Running) return
        val p = store.provider(providerId) ?: return
        _state.update { it.copy(manualPick = it.manualPick + (providerId to ListState.Running)) }
        scope.launch {
            val outcome = probeSaved(p, id)
            /** A model that answers without calling a tool is fine for a sub role, not for the main one. */
            val message = when {
                outcome is ProbeOutcome.Failed -> outcome.message
                // NoToolCall on a sub role falls through to null and is saved.
                outcome is ProbeOutcome.NoToolCall && role == ModelRole.Main -> tr(R.string.model_probe_no_tools_pick, id)
                else -> null
            }
            if (message != null) {
                _state.update { it.copy(manualPick = it.manualPick + (providerId to ListState.Failed(message))) }
                // On refusal the Failed state stays on the row, nothing is saved and onPicked is
                // not called.
                return@launch
            }
            withContext(io) { use(role, p, id, ModelOptions.ofProvider(p, store.list())) }
            _state.update { s ->
                snapshot(
                    if (role == ModelRole.Main) {
                        s.copy(probeNote = null, probeStatus = null, manualPick = s.manualPick - providerId)
                    } else {
                        s.copy(manualPick = s.manualPick - providerId)
                    },
                )
            }
            // onPicked runs after the state already shows the saved model.
            onPicked()
        }
    }

    /** Sets a non-provider speech choice; provider choices go through [pickSpeechModel]. */
    fun pickSpeech(choice: SpeechChoice) {
        // Provider choices are ignored here because they need a test first.
        if (choice is SpeechChoice.Provider) return
        speech?.set(choice)
        // Every stored refusal is cleared, not just one provider's.
        _speechProbe.value = emptyMap()
        sync()
    }

    /**
     * Tests a provider's speech model before choosing it; a refusal is kept in
     * [speechProbe] under the provider. [onPicked] runs only on success.
     */
    fun pickSpeechModel(providerId: String, model: String, onPicked: () -> Unit = {}) {
        val id = model.trim()
        val speech = speech ?: return
        // speechTesting holds a single provider, so only one speech test runs at a time across all
        // providers.
        if (id.isEmpty() || _state.value.speechTesting != null) return
        val p = store.provider(providerId) ?: return
        _speechProbe.value = _speechProbe.value - providerId
        _state.update { it.copy(speechTesting = providerId) }
        scope.launch {
            val refusal = try {
                // Finding the form the model hears tries it on silence, so it is the test as well,
                // and the choice saved below carries the method found.
                val method = withContext(io) { withTimeout(PROBE_TIMEOUT_MS) { transcriber(p).detect(p, store.providerKey(p.id), id) } }
                speech.set(SpeechChoice.Provider(p.id, id, method))
                null
            } catch (c: TimeoutCancellationException) {
                tr(R.string.speech_pick_timeout, id, (PROBE_TIMEOUT_MS / 1000).toInt())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ModelError) {
                speechFailure(id, p, e)
            } catch (e: Exception) {
                tr(R.string.speech_pick_failed, e.message ?: "")
            }
            if (refusal != null) {
                _speechProbe.value = _speechProbe.value + (providerId to refusal)
            }
            // The testing flag is cleared on success and on refusal alike.
            _state.update { snapshot(it.copy(speechTesting = null)) }
            if (refusal == null) onPicked()
        }
    }

    /** Phrased for a speech pick. */
    private fun speechFailure(model: String, p: Provider, e: ModelError): String = when (e) {
        is ModelError.ModelNotAvailable -> tr(R.string.model_probe_not_available, model, e.detail.ifEmpty { e.message ?: "" })
        is ModelError.ModelNotFound -> {
            val exampleKind = ProviderPresets.forHost(p.baseUrl)?.kind ?: p.kind
            tr(R.string.model_probe_not_found, model, ModelSetupCopy.modelExample(exampleKind))
        }
        is ModelError.Proxy -> tr(R.string.speech_pick_failed, proxyReason(e))
        else -> tr(R.string.speech_pick_failed, e.message ?: "")
    }

    private fun proxyReason(e: ModelError.Proxy): String =
        tr(if (e.failure == ProxyFailure.AuthFailed) R.string.net_proxy_auth_failed else R.string.net_proxy_unreachable)

    fun clearSpeechProbe() {
        _speechProbe.value = emptyMap()
    }

    fun clearManualPick() = _state.update { it.copy(manualPick = emptyMap()) }

    /** Probes the provider's unverified models again; repeat taps while running are ignored. */
    fun retest(providerId: String) {
        val p = store.provider(providerId) ?: return
        val ids = _state.value.unverified(p)
        if (ids.isEmpty() || _state.value.retest[providerId] == ListState.Running) return
        _state.update { it.copy(retest = it.retest + (providerId to ListState.Running)) }
        scope.launch {
            // Probes run one after another, each up to PROBE_TIMEOUT_MS, so three unverified ids
            // can take up to 60 s.
            for (id in ids) {
                val outcome = probeSaved(p, id)
                // Only a pass is recorded; a timeout or no tool call leaves the model unverified.
                if (outcome is ProbeOutcome.Passed) withContext(io) { store.markVerified(p.id, id) }
            }
            _state.update { snapshot(it.copy(retest = it.retest - providerId)) }
        }
    }

    /** Saves the model for the role with its known capabilities, or the provider's base ones. */
    internal fun use(role: ModelRole, p: Provider, model: String, options: List<ModelOption>) {
        val caps = options.firstOrNull { it.id == model }?.capabilities ?: ModelOptions.baseOf(p)
        store.use(role, p.id, model, caps)
    }

    fun refresh(providerId: String) {
        val p = store.provider(providerId) ?: return
        /** One listing per provider at a time. */
        if (refreshJobs[providerId]?.isActive == true) return
        _state.update { it.copy(listing = it.listing + (providerId to ListState.Running)) }
        refreshJobs[providerId] = scope.launch {
            val result = withContext(io) { store.listModels(p.kind, p.baseUrl, store.providerKey(p.id)) }
            // Null means the stored listing is left untouched.
            val models = when (result) {
                is ModelListResult.Ok -> result.models
                /** A kind that cannot list stores an empty listing rather than a failure. */
                is ModelListResult.Failed ->
                    if (result.reason == ListFailure.NotSupported) emptyList() else null
            }
            if (models != null) withContext(io) { store.rememberModels(p.id, models) }
            val state = when {
                // NotSupported stores an empty listing and ends Idle. Any other failure keeps the
                // old listing and shows Failed.
                result is ModelListResult.Failed && models == null -> ListState.Failed(result.message)
                else -> ListState.Idle
            }
            _state.update { snapshot(it.copy(listing = it.listing + (providerId to state))) }
        }
    }

    /** Lists every provider that has no cached listing, no listing state yet, and can be listed. */
    fun ensureListed() {
        _state.value.providers
            .filter { it.models == null && _state.value.listing[it.id] == null }
            .filter(::listable)
            .forEach { refresh(it.id) }
    }

    /** Sign-in providers need a key; ChatGPT and xAI need a signed-in session. */
    private fun listable(p: Provider): Boolean {
        // A sign-in provider is listable only with a key, whatever its kind.
        if (p.signIn != null) return store.hasKey(p.id)
        return when (p.kind) {
            ProviderConfig.Kind.ChatGpt -> store.chatGptSession(p.id)?.signedIn == true
            ProviderConfig.Kind.Xai -> store.accountSession(p.id)?.signedIn == true
            else -> true
        }
    }

    fun changeKey(providerId: String, apiKey: String) {
        val trimmed = apiKey.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            withContext(io) { store.updateProviderKey(providerId, trimmed) }
            /** Cancel first, so a listing for the old key cannot land after this one. */
            refreshJobs.remove(providerId)?.cancel()
            refresh(providerId)
        }
    }

    fun removeProvider(providerId: String) {
        scope.launch {
            withContext(io) { store.removeProvider(providerId) }
            _state.update { snapshot(it.copy(listing = it.listing - providerId)) }
        }
    }

    companion object {
        /** Longest display name, in code points. */
        const val MAX_NAME = 32

        /** How many candidates a listing probe tries. */
        const val PROBE_CANDIDATES = 3

        /** Time allowed for one probe request. */
        const val PROBE_TIMEOUT_MS = 20_000L
    }
}
