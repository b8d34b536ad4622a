package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.theme.MikaType

// Monospace body text for model ids.
private val ModelIdStyle = MikaType.body.copy(
    fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
)

/**
 * The model-setup screen. Shows, in priority order, the open provider's detail
 * page (or its all-models list), the model picker for a role, or the setup form
 * itself; the sign-in sheet is drawn on top while one is selected.
 *
 * [onDone], [onSkip] and [onClose] are handed on to the setup form's actions.
 */
@Composable
fun ModelSetupScreen(
    store: ProviderStore,
    show: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onSkip: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    val app = LocalContext.current
    val scope = rememberCoroutineScope()
    // Use the app's shared ChatGPT sign-in when available, else a local one.
    val chatGptSignIn = remember {
        (app.applicationContext as? com.pelberio.mika.MikaApp)?.chatGptSignIn
            ?: com.pelberio.mika.settings.ChatGptSignIns(scope)
    }
    // remember has no keys, so the view model is built once; a different store passed in later is
    // not picked up.
    val model = remember {
        ModelSetupViewModel(
            store, scope = scope,
            openBrowser = AndroidSignInBrowser(app.applicationContext),
            chatGptSignIn = chatGptSignIn,
            speech = (app.applicationContext as? com.pelberio.mika.MikaApp)?.speech,
            // Probes the system speech capability, honouring the app's silent setting.
            capabilityProbe = {
                val silent =
                    (app.applicationContext as? com.pelberio.mika.MikaApp)
                        ?.speech?.systemSilent?.value ?: false
                com.pelberio.mika.voice.SystemSpeech.capability(app.applicationContext, silent)
            },
        )
    }
    val state by model.state.collectAsState()
    var pickingRole by rememberSaveable { mutableStateOf<ModelRole?>(null) }
    // The provider currently open as a detail page, and whether its all-models list is shown.
    var openProviderId by rememberSaveable { mutableStateOf<String?>(null) }
    var importAll by rememberSaveable { mutableStateOf(false) }
    // Non-null = that sign-in kind's sheet is showing.
    var signInSheet by rememberSaveable { mutableStateOf<SignInKind?>(null) }

    // Runs whenever the signed-in provider changes and does nothing when it becomes null. A
    // finished sign-in closes the sheet and the role picker and opens that provider's detail page,
    // outside the all-models list.
    LaunchedEffect(state.signedInProvider) {
        state.signedInProvider?.let { id ->
            signInSheet = null; pickingRole = null; openProviderId = id; importAll = false
            // A just-signed-in provider lands on its detail page.
            model.signedInShown()
        }
    }

    // Close the ChatGPT sheet once its sign-in is on disk and no sign-in is running.
    LaunchedEffect(state.chatGptAccount?.signedIn, state.chatGptSignIn) {
        // Both conditions are needed: the sheet stays open while a sign-in is still running, even
        // if an account already reads as signed in.
        if (signInSheet == SignInKind.ChatGpt && state.chatGptAccount?.signedIn == true
            && state.chatGptSignIn == ListState.Idle) signInSheet = null
    }

    // The saved id is looked up again on every composition. If no provider has that id, this is
    // null and the screen falls through to the role picker or the form.
    val openProvider = state.providers.firstOrNull { it.id == openProviderId }
    // Copied to a plain val because a delegated state var can't be smart-cast. The picker's
    // callbacks also use this role rather than reading the state again.
    val asked = pickingRole
    // Priority: open provider > open role picker > setup form.
    if (openProvider != null) {
        LaunchedEffect(openProvider.id) { model.ensureListed() }
        // The sheet kind for this provider's sign-in, if it has one.
        val signInKind = when {
            // The kind check comes first, so an xAI provider always gets the xAI sheet whatever
            // its signIn value.
            openProvider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
            openProvider.signIn == "openrouter" -> SignInKind.OpenRouter
            else -> null
        }
        val providerActions = ProviderDetailActions(
            { model.testProvider(openProvider) },
            { value -> model.setProviderBaseUrl(openProvider, value) },
            {
                // The detail page is left only when clearing reports success; otherwise it stays
                // open.
                if (model.clearProviderModels(openProvider)) {
                    openProviderId = null
                    importAll = false
                }
            },
            { role, modelId -> model.setModelRuntime(openProvider, role, modelId) },
            { modelId, enabled -> model.setProviderEnabled(openProvider, modelId, enabled) },
            { importAll = true },
            { model.refreshProvider(openProvider) },
            { if (signInKind != null) signInSheet = signInKind else model.signInWithChatGpt() },
            { if (signInKind != null) model.clearXKey(openProvider) },
            { signInKind?.let { openSignInPage(app, it) } },
            { model.deleteProvider(openProvider) },
        )
        // The all-models list takes precedence over the detail page, and closing it returns to the
        // detail page rather than leaving the provider.
        if (importAll) {
            BackHandler(enabled = false) { importAll = false }
            AllModelsContent(state, openProvider, providerActions) { importAll = false }
        } else {
            BackHandler(enabled = false) { openProviderId = null }
            ProviderDetailContent(state, openProvider, providerActions) { openProviderId = null }
        }
    } else if (asked != null) {
        // Keyed on the role, so this runs once each time a different role's picker opens, not on
        // every recomposition.
        LaunchedEffect(asked) {
            model.ensureListed()
            model.clearManualPick()
        }
        BackHandler(enabled = false) { pickingRole = null }
        val pickerActions = RolePickerActions(
            { providerId, modelId ->
                val provider = state.providers.firstOrNull { it.id == providerId }
                // An unknown provider id skips the pick, but the picker still closes.
                if (provider != null) model.pickModel(asked, provider, modelId)
                pickingRole = null
            },
            { providerId, modelId ->
                model.pickVariant(asked, providerId, modelId)
                pickingRole = null
            },
            { choice ->
                model.choose(asked, choice)
                pickingRole = null
            },
            {
                model.openForm()
                pickingRole = null
            },
        )
        RolePickerContent(state, asked, pickerActions) { pickingRole = null }
    } else {
        if (state.chatGptWelcome) ChatGptWelcome(model::dismissChatGptWelcome)
        BackHandler(enabled = false, onBack)
        ModelSetupContent(
            state, show,
            ModelSetupActions(
                model::selectPreset,
                model::setKind,
                model::setBaseUrl,
                model::setApiKey,
                model::setModel,
                model::setManual,
                model::setName,
                model::testAndSave,
                model::saveWithoutTest,
                model::openForm,
                model::closeForm,
                { id ->
                    openProviderId = id
                    importAll = false
                },
                { role -> pickingRole = role },
                onSkip,
                onClose,
                onDone,
                { kind -> signInSheet = kind },
                model::setReasoningEffort,
                model::setModelContext,
            ),
            onBack,
        )
    }

    // The sign-in sheet, drawn over whichever page is showing.
    if (signInSheet != null) {
        // Non-null after the check above; read once so the sheet gets a fixed kind.
        val sheetKind = signInSheet!!
        SignInSheet(
            state, sheetKind,
            SignInSheetActions(
                { kind ->
                    // Account-backed kinds (xAI/OpenRouter) sign in through their account; the rest through ChatGPT.
                    val account = kind.account
                    if (account != null) model.signInWithAccount(account) else model.signInWithChatGpt()
                },
                { kind ->
                    if (kind.account != null) model.cancelAccountSignIn() else model.cancelChatGptSignIn()
                },
                { kind ->
                    if (kind != signInSheet) model.cancelAccountSignIn()
                    // Switching sheets also closes the detail page and role picker, so the new
                    // sheet sits over the setup form.
                    signInSheet = kind
                    openProviderId = null
                    pickingRole = null
                },
                {
                    signInSheet = null
                    // A sign-in that finished while the sheet was open is marked shown here as
                    // well.
                    if (state.signedInProvider != null) model.signedInShown()
                },
            ),
        )
    }
}
