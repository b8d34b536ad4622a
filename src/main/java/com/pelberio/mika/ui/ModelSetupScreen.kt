/*
 * Builds the model-setup screen in Compose. A ModelSetupViewModel is created once per composition
 * and holds the setup state. ModelSetupScreen reads that state and switches between a provider
 * detail page, a role picker and the setup form, using saveable flags for the open provider, the
 * role being picked and the sign-in sheet. ModelSetupContent lays out the form page, while
 * ProvidersSection, AddProviderForm and RolesSection turn the state into rows, chips and inputs
 * whose callbacks reach the view model through action bundles. ModelContextControl edits a model's
 * context window and compression trigger in a dialog and checks the typed numbers before they can
 * be saved. The sign-in sheet is composed last, so it is drawn over whichever page is showing.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.theme.MikaColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.CapabilityTag
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.util.Locale
import kotlin.text.isBlank

// Monospace body text for model ids.
internal val modelIdStyle = MikaType.body.copy(
    fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
)

/**
 * The model-setup screen. Shows, in priority order, the open provider's detail
 * page (or its all-models list), the model picker for a role, or the setup form
 * itself; the sign-in sheet is drawn on top while one is selected.
 *
 * [onContinue], [onSkip] and [onClose] are handed on to the setup form's actions; [onSpeech] and
 * [onUsage] open the speech and usage pages from the regular models page.
 */
@Composable
fun ModelSetupScreen(
    store: ProviderStore,
    onboardingMode: Boolean,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    onSkip: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onSpeech: (() -> Unit)? = null,
    onUsage: (() -> Unit)? = null,
) {
    // The composition's context. Below it is cast to MikaApp to reach the shared sign-in and
    // speech objects; when the cast fails, those fall back to a local sign-in and a null speech.
    val app = LocalContext.current
    // This scope is tied to this composition. The local sign-in fallback and the view model both
    // run their work in it, so that work ends when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Use the app's shared ChatGPT sign-in when available, else a local one.
    val chatGptSignIn = remember {
        (app.applicationContext as? com.pelberio.mika.MikaApp)?.chatGptSignIn
            ?: com.pelberio.mika.settings.ChatGptSignIns(scope)
    }
    // Created only on first composition: the store, scope and browser captured here stay fixed for
    // the life of this composition, even if the caller later passes a different store.
    val model = remember {
        ModelSetupViewModel(
            store, scope = scope,
            browser = AndroidSignInBrowser(app.applicationContext),
            signIns = chatGptSignIn,
            speech = (app.applicationContext as? com.pelberio.mika.MikaApp)?.speech,
            // Probes the system speech capability, honouring the app's silent setting.
            systemSpeech = {
                val silent =
                    (app.applicationContext as? com.pelberio.mika.MikaApp)
                        ?.speech?.systemSilent?.value ?: false
                com.pelberio.mika.voice.SystemSpeech.capability(app.applicationContext, silent)
            },
        )
    }
    // Every branch below reads this snapshot, so each state change from the view model recomposes
    // the screen and can change which page is chosen.
    val state by model.state.collectAsState()
    // The role whose picker is open, or null. rememberSaveable keeps it, like the flags below,
    // across configuration changes.
    var pickingRole by rememberSaveable { mutableStateOf<ModelRole?>(null) }
    // The provider currently open as a detail page, and whether its all-models list is shown.
    var openProviderId by rememberSaveable { mutableStateOf<String?>(null) }
    // Only meaningful while openProviderId resolves to a provider; every path that sets
    // openProviderId also resets this to false, so opening a provider starts on its detail page.
    var importAll by rememberSaveable { mutableStateOf(false) }
    // Non-null = that sign-in kind's sheet is showing.
    var signInSheet by rememberSaveable { mutableStateOf<SignInKind?>(null) }

    // Keyed on the notice id, so the effect runs once for each new sign-in notice and not on every
    // recomposition. It closes the sheet and picker, opens that provider, then reports the notice
    // as shown to the model.
    LaunchedEffect(state.signInNotice) {
        state.signInNotice?.let { id ->
            signInSheet = null; pickingRole = null; openProviderId = id; importAll = false
            // A just-signed-in provider lands on its detail page.
            model.signedInShown()
        }
    }

    // Close the ChatGPT sheet once its sign-in is on disk and no sign-in is running.
    LaunchedEffect(state.chatGptAccount?.signedIn, state.chatGptSignIn) {
        // All three conditions must hold. A sheet still running a sign-in, or one showing an
        // account that is not yet signed in, stays open, and a sheet of any other kind is never
        // closed here.
        if (signInSheet == SignInKind.ChatGpt && state.chatGptAccount?.signedIn == true
            && state.chatGptSignIn == ListState.Idle) signInSheet = null
    }

    // Looked up afresh on every recomposition. If the id no longer matches a provider, for example
    // after removal, this is null and the screen falls through to the picker or the form even
    // though openProviderId is still set.
    val openProvider = state.providers.firstOrNull { it.id == openProviderId }
    val asked = pickingRole
    // Priority: open provider > open role picker > setup form.
    if (openProvider != null) {
        // Keyed on the provider id, so the model is asked to make sure listings exist each time a
        // different provider is opened.
        LaunchedEffect(openProvider.id) { model.ensureListed() }
        // The sheet kind for this provider's sign-in, if it has one.
        val signInKind = when {
            // xAI is recognised by its kind, OpenRouter by its signIn tag. Every other provider
            // gets null, and the signIn, signOut and manageUsage actions then take their ChatGPT
            // paths.
            openProvider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
            openProvider.signIn == "openrouter" -> SignInKind.OpenRouter
            else -> null
        }
        // One action bundle serves both the detail page and the all-models list, and every action
        // is bound to this provider's id.
        val providerActions = ProviderDetailActions(
            use = { role, modelId -> model.pick(role, openProvider.id, modelId) },
            setVision = { modelId, sees -> model.setModelVision(openProvider.id, modelId, sees) },
            changeKey = { key -> model.changeKey(openProvider.id, key) },
            remove = {
                model.removeProvider(openProvider.id)
                // Nothing of the removed provider stays on screen.
                openProviderId = null
                importAll = false
            },
            // Any provider without an account page falls back to the ChatGPT usage page.
            manageUsage = { openSignInPage(app, signInKind) },
            signIn = { if (signInKind != null) signInSheet = signInKind else model.signInWithChatGpt() },
            signOut = { if (signInKind != null) model.signOutAccount(openProvider.id) else model.signOutChatGpt(openProvider.id) },
            useAsMain = { model.useAsMain(openProvider.id) },
            refresh = { model.refresh(openProvider.id) },
            retest = { model.retest(openProvider.id) },
            showAll = { importAll = true },
        )
        // The all-models list sits above the detail page: back from it returns to the detail page,
        // and back from the detail page closes the provider.
        if (importAll) {
            BackHandler { importAll = false }
            // The trailing lambda is the page's own close action and matches the BackHandler, so
            // the top-bar arrow and system back do the same thing.
            AllModelsContent(state, openProvider, providerActions) { importAll = false }
        } else {
            BackHandler { openProviderId = null }
            // Closing clears only the id; the saveable pickingRole is untouched, so a picker left
            // open behind the provider shows again.
            ProviderDetailContent(state, openProvider, providerActions) { openProviderId = null }
        }
    } else if (asked != null) {
        // Keyed on the role, so each time the picker opens for a role the listings are ensured and
        // any earlier manual pick is cleared before the user chooses.
        LaunchedEffect(asked) {
            model.ensureListed()
            model.clearManualPick()
        }
        BackHandler { pickingRole = null }
        // The four lambdas are passed by position: pick from a list, pick a manually entered
        // model, choose a non-model option, and go add a provider. Their order must match
        // RolePickerActions.
        val pickerActions = RolePickerActions(
            { providerId, modelId ->
                // When the page wants a probe, the picker closes only once the probed model is
                // saved; otherwise the pick is applied and the picker closes at once.
                if (state.probeBeforePick(asked, providerId)) {
                    // The callback closes the picker only after the probed model is saved. If the
                    // probe never succeeds, the picker stays open.
                    model.pickManual(asked, providerId, modelId) { pickingRole = null }
                } else {
                    // The non-probing path applies the pick and closes the picker in the same
                    // click, without waiting for any result.
                    model.pick(asked, providerId, modelId)
                    pickingRole = null
                }
            },
            { providerId, modelId -> model.pickManual(asked, providerId, modelId) { pickingRole = null } },
            { choice ->
                model.choose(asked, choice)
                // Choices such as same-as-main are applied and the picker closes immediately.
                pickingRole = null
            },
            {
                // Opening the form and then clearing the role lets the screen fall through to the
                // setup form with the add-provider form open.
                model.openForm()
                pickingRole = null
            },
        )
        // The trailing lambda closes the picker without picking anything, the same as system back.
        RolePickerContent(state, asked, pickerActions) { pickingRole = null }
    } else {
        // Shown as a dialog over the setup form only while the state asks for it; dismissing it
        // goes through the model.
        if (state.chatGptWelcome) ChatGptWelcome(model::dismissChatGptWelcome)
        // Disabled, so it does not intercept system back on this page; onBack is still passed on
        // to the top bar below.
        BackHandler(enabled = false, onBack)
        // ModelSetupActions is built positionally, so the order of these entries must follow its
        // constructor exactly; a swap between two lambdas of the same type would still compile.
        ModelSetupContent(
            state, onboardingMode,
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
                    // Clearing importAll here means opening a provider from the list always lands
                    // on its detail page.
                    importAll = false
                },
                { role -> pickingRole = role },
                onSkip,
                onClose,
                onContinue,
                { kind -> signInSheet = kind },
                model::setReasoningEffort,
                model::setModelContext,
                onSpeech,
                onUsage,
            ),
            onBack,
        )
    }

    // The sign-in sheet, drawn over whichever page is showing.
    if (signInSheet != null) {
        // signInSheet is a delegated property, so Kotlin cannot smart-cast it. It is read once
        // into a non-null local for the sheet.
        val sheetKind = signInSheet!!
        // Composed after every page branch, so it is drawn on top of whichever page is active.
        SignInSheet(
            state, sheetKind,
            SignInSheetActions(
                { kind ->
                    // Account-backed kinds (xAI/OpenRouter) sign in through their account; the rest through ChatGPT.
                    val account = kind.account
                    // kind.account decides the path: kinds with an account sign in through it, and
                    // kinds without one use the ChatGPT sign-in.
                    if (account != null) model.signInWithAccount(account) else model.signInWithChatGpt()
                },
                { kind ->
                    if (kind.account != null) model.cancelAccountSignIn() else model.cancelChatGptSignIn()
                },
                { kind ->
                    if (kind != signInSheet) model.cancelAccountSignIn()
                    // Switching to another kind first cancels any account sign-in in progress,
                    // then closes the provider page and picker so the new sheet sits over the
                    // setup form.
                    signInSheet = kind
                    openProviderId = null
                    pickingRole = null
                },
                {
                    // Closing the sheet also reports a pending sign-in notice as shown, so a
                    // notice that arrived while the sheet was open is handled here.
                    signInSheet = null
                    if (state.signInNotice != null) model.signedInShown()
                },
            ),
        )
    }
}

/**
 * Lays out the setup form page. The top bar and the onboarding bottom bar stay fixed while the
 * middle column scrolls.
 */
@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    // Theme colours are read once here for the lead text.
    val c = MikaTheme.colors
    // Used by the effect below to drop focus, which also hides the keyboard, when ui.showForm
    // turns false.
    val focus = LocalFocusManager.current
    // Hide the keyboard whenever the form closes.
    LaunchedEffect(ui.showForm) { if (!ui.showForm) focus.clearFocus() }
    // Without any provider, picking a role opens the provider form first.
    val onPickRole: (ModelRole) -> Unit = remember(ui, actions) {
        { role -> if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role) }
    }
    // Themed page backdrop; everything else is drawn inside it.
    PageBackground {
        // Padding for both the navigation bar and the keyboard inset keeps the content and bottom
        // bar above the keyboard while it is open.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars).windowInsetsPadding(WindowInsets.ime)) {
            // During onboarding the title reads as setup; otherwise it reads as the regular models
            // page.
            TopBar(title = if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, navIcon = MikaIcons.back, onNav = onBack, navDescription = stringResource(R.string.back))
            // weight(1f) gives the scrolling column all the height left after the top bar and
            // bottom bar, so those two stay pinned.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                // The lead paragraph appears only during onboarding.
                if (onboarding) {
                    Text(
                        ModelSetupCopy.LEAD,
                        color = c.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                }
                // Onboarding puts providers before roles and gives the roles section no speech row
                // and no context control. The regular page puts roles first and passes both.
                if (onboarding) {
                    ProvidersSection(ui, actions)
                    RolesSection(ui, onPickRole, actions.setReasoningEffort, null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    RolesSection(ui, onPickRole, actions.setReasoningEffort, actions.openSpeech, actions.setModelContext)
                    ProvidersSection(ui, actions)
                    // The usage button appears only when a usage callback was supplied.
                    actions.openUsage?.let { openUsage ->
                        GroupCard {
                            MikaButton(ModelsCopy.USAGE, openUsage, Modifier.fillMaxWidth())
                        }
                    }
                }
                // Trailing space so the last note is not flush with the scroll end.
                Spacer(Modifier.height(16.dp))
            }
            // The bottom bar only shows during onboarding while the keyboard is hidden.
            if (onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0) {
                // Bottom bar with the progress dots and the next button.
                Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp)) {
                    // Three dots, with the current one taken from the model step's position in the
                    // onboarding flow.
                    ProgressDots(3, Onboarding.dot(OnboardingStep.Model), Modifier.padding(bottom = 14.dp))
                    // Next stays disabled until the state reports canNext. The test tag lets UI
                    // tests find the button.
                    MikaButton(ModelSetupCopy.NEXT, actions.next, Modifier.fillMaxWidth().testTag("setup-next"), enabled = ui.canNext)
                }
            }
        }
    }
}

// This file shows part of the model setup screen's class: the providers section,
// which lists the configured providers, a probe note, a prompt to pick a main
// role, and the add-provider form. It uses these members declared elsewhere:
//
// @Composable private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions)

@Composable
private fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    // Lists saved providers, then any probe note, a prompt to pick the main role, the add-provider
    // form and a key note.
    val colors = MikaTheme.colors
    // With no providers the whole card is skipped, including the add row; the form, if open, still
    // appears further down.
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            // Each provider is shown as one row, and only the first row is marked isFirst.
            ui.providers.forEachIndexed { index, item ->
                val signedOut = ui.signedOut(item)
                // A signed-out provider shows a fixed signed-out line instead of its listing and
                // role summary.
                val sub = if (signedOut) ModelsCopy.CHATGPT_SIGNED_OUT else {
                    ModelsCopy.providerLine(item, ui.listing[item.id], ui.rolesOf(item))
                }
                // The warning shows when any of the provider's models is unverified, or when the
                // provider is untested but already serves at least one role. An untested provider
                // with no roles gets no warning.
                val bad = ui.unverified(item).isNotEmpty() ||
                    (ui.untested(item) && ui.rolesOf(item).isNotEmpty())
                // Tapping a row opens that provider's detail page through the screen's
                // openProvider action.
                ProviderRow(
                    p = item,
                    line = sub,
                    isFirst = index == 0,
                    warning = if (bad) ModelsCopy.UNVERIFIED else null,
                    onClick = { actions.openProvider(item.id) },
                )
            }
            // The add row is hidden while the form is open, so only one entry point is visible at
            // a time.
            if (!ui.showForm) {
                ListRow(
                    icon = MikaIcons.plus,
                    title = ModelsCopy.ADD_PROVIDER,
                    tint = colors.accent,
                    tone = TileTone.Accent,
                    onClick = actions.openForm,
                )
            }
        }
    }
    // The probe note is shown in the warning colour whenever the state carries one.
    ui.probeNote?.let {
        FooterNote(it, Modifier.testTag("setup-probe-note"), color = colors.warn)
    }
    // While a provider is picked for probing and no main role is set, offer to pick it.
    if (ui.pickToProbe != null && ui.roles.main == null) {
        Text(
            ModelSetupCopy.PICK_MAIN,
            Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { actions.pickRole(ModelRole.Main) }
                .testTag("setup-pick-main")
                .padding(vertical = 4.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    // The form is composed below the providers card, so it appears only while showForm is set.
    if (ui.showForm) AddProviderForm(ui, actions)
    // The key note is always shown at the end of the section.
    FooterNote(ModelsCopy.KEY_NOTE)
}

/**
 * The add-provider form. Its fields follow the AddForm flags, and its two save paths are a
 * test-and-save and a save-untested step that first asks for confirmation.
 */
@Composable
@Suppress("LongMethod")
private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions) {
    // Colours for the accent links, warnings and errors in this form.
    val colors = MikaTheme.colors
    // Every field and note below is driven by this form snapshot from the state.
    val form = ui.form
    // Whether the key is shown unmasked. It uses plain remember, so it resets to masked after a
    // configuration change or when the form leaves composition.
    val showKey = remember { mutableStateOf(false) }
    // Whether the save-untested confirmation is showing. It uses plain remember, so it resets in
    // the same cases as showKey.
    var confirmUntested = remember { mutableStateOf(false) }

    // Header row: the label takes the spare width and the cancel link sits at the end.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GroupLabel(ModelsCopy.ADD_PROVIDER, modifier = Modifier.weight(1f))
        // Cancel is only offered when a provider already exists, so on first setup the form cannot
        // be closed from here.
        if (ui.providers.isNotEmpty()) {
            Text(
                ModelSetupCopy.CANCEL,
                color = colors.accent,
                fontSize = 13.sp,
                modifier =
                    Modifier.clickable(onClick = actions.closeForm).padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }

    // Account sign-ins are offered above the key-based presets. Its callbacks open a sign-in sheet
    // or an existing provider.
    AccountSignInGroup(ui = ui, onOpen = actions.openSignIn, openProvider = actions.openProvider)

    // Label for the key-based presets that follow.
    GroupLabel(ModelsCopy.KEY_GROUP)
    // The chips wrap onto more lines as needed, with 8dp spacing both ways.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per preset; the chip matching the form's preset is shown selected.
        ProviderPresetChips(form, actions)
    }
    // Card holding the form's input rows; which rows appear depends on the form flags.
    GroupCard {
        // The interface-kind chips only appear for a custom provider.
        if (form.isCustom) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(ModelSetupCopy.KIND, color = colors.ink, style = MikaType.body, modifier = Modifier.padding(end = 12.dp))
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Kind chips for a custom provider.
                    ProviderFormHeader(form, actions)
                }
            }
        }
        // showDivider is off for a custom form. It is only on for a preset with an editable URL,
        // where the URL is the card's first row.
        if (form.urlEditable) {
            // The Uri keyboard type suits typing an address.
            InputRow(
                label = ModelSetupCopy.BASE_URL, value = form.baseUrl, onValueChange = actions.setBaseUrl,
                placeholder = "https://…", showDivider = !form.isCustom,
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-base-url"),
            )
        }
        // A custom provider may be named. With no URL problem the placeholder shows the default
        // name; otherwise it shows a hint.
        if (form.isCustom) {
            // Name field for a custom provider.
            InputRow(
                label = ModelSetupCopy.NAME, value = form.name, onValueChange = actions.setName,
                placeholder = if (form.urlProblem == null) form.defaultName else ModelSetupCopy.NAME_HINT,
                modifier = Modifier.testTag("setup-name"),
            )
        }
        // The key row's divider is on only when there is no URL row. The field stays masked unless
        // the trailing eye icon has been toggled.
        InputRow(
            label = "API Key", value = form.apiKey, onValueChange = actions.setApiKey,
            placeholder = if (form.keyRequired) ModelSetupCopy.KEY_HINT else ModelSetupCopy.KEY_OPTIONAL,
            showDivider = !form.urlEditable,
            keyboardType = KeyboardType.Password,
            masked = !showKey.value,
            modifier = Modifier.testTag("setup-api-key"),
            trailing = { ApiKeyTrailing(colors = colors, showKey = showKey) },
        )
        // The model field only appears when the form asks for it. Its placeholder gives an example
        // for the current kind.
        if (form.showModel) {
            // The Uri keyboard type is reused here for typing model ids.
            InputRow(
                label = ModelSetupCopy.MODEL_NAME, value = form.model, onValueChange = actions.setModel,
                placeholder = ModelSetupCopy.modelExample(form.exampleKind),
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-model"),
            )
        }
    }
    // The manual-entry toggle only appears when the provider can list models. Its label offers the
    // opposite of the current mode.
    if (!form.noList) {
        // When manual entry is on, the label offers to turn it off, and the other way round.
        val label = if (form.manual) ModelSetupCopy.MANUAL_OFF else ModelSetupCopy.MANUAL_ON
        // The click lambda is remembered per actions and form, so it always flips the current
        // form.manual value.
        Text(
            text = label,
            color = colors.accent,
            fontSize = 13.sp,
            modifier =
                Modifier
                    .padding(start = 16.dp, top = 8.dp)
                    .clickable(onClick = remember(actions, form) { { actions.setManual(!form.manual) } })
                    .padding(vertical = 4.dp)
                    .testTag("setup-manual-model")
        )
    }
    // The manual-entry note shows only while manual mode is on for a provider that can list
    // models.
    if (form.manual && !form.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, modifier = Modifier.testTag("setup-manual-note"))
    }
    // The URL problem is only shown while the URL can be edited and has been typed in.
    val urlProblem = form.urlProblem?.takeIf { form.urlEditable && !form.baseUrl.isBlank() }
    // Shown in the error colour below the card.
    urlProblem?.let { problem ->
        FooterNote(problem, color = colors.bad)
    }
    // When the typed URL matches a known preset, a hint with a link to switch to that preset is
    // shown.
    form.suggestedPreset?.let { preset ->
        PresetSuggestion(form, preset.label, remember(actions, preset) { { actions.selectPreset(preset.label) } })
    }
    // Providers that cannot list models get a note that depends on whether the form is custom or a
    // preset.
    if (form.noList) {
        FooterNote(
            if (form.isCustom) ModelSetupCopy.NO_LIST_CUSTOM else ModelSetupCopy.NO_LIST_PRESET,
            modifier = Modifier.testTag("setup-no-list")
        )
    }
    // A note for self-hosted addresses.
    if (form.selfHosted) {
        FooterNote(ModelSetupCopy.SELF_HOSTED_NOTE, modifier = Modifier.testTag("setup-self-hosted"))
    }
    // A warning in the warning colour whenever the form reports the address as unencrypted.
    form.unencryptedWarning?.let { warning ->
        FooterNote(warning, color = colors.warn, modifier = Modifier.testTag("setup-url-unencrypted"))
    }
    // The label switches to a testing text while the listing runs; whether the button is enabled
    // comes from form.canTest.
    MikaButton(
        text = if (form.listState == ListState.Running) ModelSetupCopy.TESTING else ModelSetupCopy.TEST_AND_SAVE,
        onClick = actions.testAndSave,
        kind = ButtonKind.Secondary,
        size = ButtonSize.Medium,
        enabled = form.canTest,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp).testTag("setup-test")
    )
    (form.listState as? ListState.Failed)?.let { failed ->
        Text(
            ModelSetupCopy.failed(failed.message),
            color = colors.bad,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp).testTag("setup-test-failed"),
        )
    }
    // Pressing this does not save. It only opens the confirmation dialog, and the save runs from
    // the dialog's confirm button.
    MikaButton(
        text = ModelSetupCopy.SAVE_UNTESTED,
        onClick = remember { { confirmUntested.value = true } },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = form.canSaveUntested,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("setup-save-untested"),
    )
    // The confirmation dialog for saving without a test.
    if (confirmUntested.value) {
        // Dismissing the dialog, for example by tapping outside, only closes it and saves nothing.
        MikaDialog(
            onDismissRequest = remember { { confirmUntested.value = false } },
            title = { Text(ModelSetupCopy.UNTESTED_TITLE) },
            text = { Text(ModelSetupCopy.UNTESTED_BODY) },
            confirmButton = {
                TextButton(
                    onClick =
                        remember(actions) {
                            {
                                // The dialog closes before the save is started, so it is not left
                                // showing while the model handles the save.
                                confirmUntested.value = false
                                actions.saveUntested()
                            }
                        },
                    content = { Text(ModelSetupCopy.SAVE_UNTESTED) },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = remember { { confirmUntested.value = false } },
                    content = { Text(ModelSetupCopy.CANCEL) },
                )
            },
        )
    }
    // A test note always closes the form.
    FooterNote(ModelSetupCopy.TEST_NOTE, modifier = Modifier.padding(top = 6.dp))
}

/**
 * One card per model role. Reasoning and context controls are added under a card where they apply,
 * and a speech row is added when a callback for it exists.
 */
@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onPick: (ModelRole) -> Unit,
    onReasoning: (ModelRole, String?) -> Unit,
    onSpeech: (() -> Unit)?,
    onContext: ((String, ModelContextSettings) -> Boolean)? = null,
) {
    // Label for the roles card.
    GroupLabel(ModelsCopy.ROLES)
    // Card holding all role rows.
    GroupCard {
        // Every ModelRole entry gets a card in declaration order. The test tag is built from the
        // lowercased name, so Main becomes role-main.
        ModelRole.entries.forEachIndexed { index, role ->
            val sameAsMain = ui.roles[role] is RoleChoice.SameAsMain
            // Tapping a card calls onPick, which opens the provider form instead of the picker
            // when no provider exists.
            RoleCard(
                icon = ModelsCopy.roleIcon(role),
                label = ModelsCopy.roleLabel(role),
                line = ModelsCopy.roleLine(ui, role),
                isFirst = index == 0,
                tag = "role-${role.name.lowercase()}",
                onClick = { onPick(role) },
            )
            // A role set to same-as-main shows only the reasoning control, even when a context
            // callback was given.
            if (sameAsMain) {
                ReasoningControl(ui, role, onSelect = { onReasoning(role, it) })
            } else {
                // Reasoning can only be changed where the role's current model offers it.
                val canReason = hasReasoningAction(ui, role)
                // The context control needs both a callback and a role bound to a specific model
                // whose configuration resolves; during onboarding the callback is null.
                val canContext = onContext != null && hasModelContextControl(ui, role)
                if (canReason || canContext) {
                    // The controls are indented from the start so they sit under the card's text
                    // rather than its icon.
                    Column(Modifier.padding(start = 70.dp, end = 16.dp)) {
                        // A hairline separates the controls from the role card above.
                        Hairline(0.dp)
                        // When both controls are shown they share the row, each taking half the
                        // width.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The reasoning control takes half the row when the context control is
                            // also shown.
                            if (canReason) {
                                ReasoningControl(ui, role, modifier = Modifier.weight(1f), onSelect = { onReasoning(role, it) })
                            }
                            // The thin vertical divider only appears when both controls share the
                            // row.
                            if (canReason && canContext) {
                                // The divider is half a dp wide and 14dp tall, drawn in the
                                // hairline colour.
                                Box(
                                    modifier = Modifier
                                        .width(0.5.dp)
                                        .height(14.dp)
                                        .background(MikaTheme.colors.hair),
                                )
                            }
                            // canContext already implies a callback. The repeated null check lets
                            // Kotlin smart-cast onContext for the call.
                            if (onContext != null && canContext) {
                                // The context control takes the remaining width of the row.
                                ModelContextControl(ui, role, onContext, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // The speech row exists only when a speech callback was passed, which is never the case
        // during onboarding.
        onSpeech?.let {
            // A speech card whose line summarises the current speech setup.
            RoleCard(
                icon = ModelsCopy.SPEECH_ICON,
                label = ModelsCopy.SPEECH_LABEL,
                line = ModelsCopy.speechLine(ui),
                tag = "role-speech",
                onClick = it,
            )
        }
    }
}

/**
 * Matches ModelContextControl's early returns, so the row is only laid out when the control will
 * actually draw its button.
 */
private fun hasModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
): Boolean = ui.roles[role] is RoleChoice.Model && ui.configFor(role) != null

/**
 * Shows a button that opens a dialog for one role's context window and compression trigger. The
 * typed values are checked against the model's limits before Save is enabled.
 */
@Composable
private fun ModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
    onSave: (String, ModelContextSettings) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // Blank or non-positive input means "use the default".
    fun positiveInt(s: String): Int? = s.trim().toIntOrNull()?.takeIf { it > 0 }

    // Roles that are not bound to a concrete model draw nothing.
    if (ui.roles[role] !is RoleChoice.Model) return
    // Without a configuration for the role there is nothing to edit, so nothing is drawn.
    val cfg = ui.configFor(role) ?: return
    // Saved settings for this model on its provider, or an empty settings object when none exist.
    val settings = ui.providerOf(cfg)?.contextSettings?.get(cfg.model) ?: ModelContextSettings()
    // Keyed by configuration id, so switching the role to another configuration gives it its own
    // open flag.
    var open by rememberSaveable(cfg.id) { mutableStateOf(false) }
    // The button is always drawn. Tapping it only sets open.
    ModelOptionButton(
        stringResource(R.string.model_context_title),
        "context-" + role.name.lowercase(Locale.ROOT),
        modifier,
    ) { open = true }
    // While closed, the draft state below is not composed and is dropped, so reopening fills the
    // fields again from the saved settings.
    if (!open) return

    // The fields start from the saved numbers, or empty when a value uses the default.
    var window by rememberSaveable(cfg.id) { mutableStateOf(settings.windowTokens?.toString() ?: "") }
    // The trigger field starts from the saved trigger, or empty when it uses the default.
    var trigger by rememberSaveable(cfg.id) { mutableStateOf(settings.triggerTokens?.toString() ?: "") }
    // Set when a save is rejected. Any edit or reset clears it.
    var saveFailed by remember { mutableStateOf(false) }

    // Rebuilt from the text on every recomposition. Blank or invalid text becomes null, for
    // example "0" or "abc" in the window field gives windowTokens = null.
    val draft = ModelContextSettings(positiveInt(window), positiveInt(trigger))
    // The model's own window, shown as the placeholder for the window field.
    val modelWindow = cfg.capabilities.contextTokens
    // The effective window and trigger after applying the draft to the model's window. They feed
    // the trigger's placeholder, error hint and the effective-values line.
    val limits = draft.limits(modelWindow)
    // Text that is present but does not parse as a positive number is an error; blank text means
    // the default.
    val badWindow = window.isNotBlank() && draft.windowTokens == null
    // A trigger the limits had to adjust counts as invalid too.
    val badTrigger = trigger.isNotBlank() &&
        (draft.triggerTokens == null || (!badWindow && draft.triggerTokens != limits.trigger))
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

    // Arguments by position: dismiss closes without saving, imePadding keeps the dialog above the
    // keyboard, then the title, the body, Save and Cancel.
    MikaDialog(
        { open = false },
        Modifier.imePadding(),
        { Text(stringResource(R.string.model_context_title)) },
        {
            // The body scrolls, so the fields stay reachable when the keyboard takes space.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The model id shows which model the numbers apply to.
                Text(cfg.model)
                // A note explaining the settings.
                Text(stringResource(R.string.model_context_note))
                // Window field. Any edit clears a previous save failure. The placeholder shows the
                // model's own window.
                OutlinedTextField(
                    value = window,
                    onValueChange = {
                        window = it
                        saveFailed = false
                    },
                    modifier = Modifier.fillMaxWidth().testTag("context-window"),
                    label = { Text("上下文窗口") },
                    placeholder = { Text("模型默认 $modelWindow") },
                    supportingText = if (badWindow) {
                        { Text("请输入正整数") }
                    } else null,
                    isError = badWindow,
                    keyboardOptions = keyboard,
                    singleLine = true,
                )
                // Trigger field. The placeholder shows the default trigger worked out from the
                // current draft.
                OutlinedTextField(
                    value = trigger,
                    onValueChange = {
                        trigger = it
                        saveFailed = false
                    },
                    modifier = Modifier.fillMaxWidth().testTag("context-trigger"),
                    label = { Text("压缩触发点") },
                    placeholder = { Text("默认 ${limits.trigger}") },
                    supportingText = {
                        Text(
                            when {
                                // A window error takes priority, because the trigger limits depend
                                // on the window.
                                badWindow -> "请先修正上下文窗口"
                                // The trigger hint quotes the current effective window, so it
                                // changes as the window field is edited.
                                badTrigger -> "请输入小于 ${limits.window} 的正整数"
                                else -> "留空使用默认值"
                            }
                        )
                    },
                    isError = badTrigger,
                    keyboardOptions = keyboard,
                    singleLine = true,
                )
                // The effective values are only shown when the window is valid and the trigger is
                // either blank or a positive number.
                if (!badWindow && (trigger.isBlank() || draft.triggerTokens != null)) {
                    // Effective window and trigger, filled from limits.
                    Text(
                        stringResource(R.string.model_context_effective, limits.window, limits.trigger),
                        Modifier.testTag("context-effective"),
                    )
                }
                // Reset only clears the fields. The defaults are stored only if Save is then
                // pressed.
                TextButton(onClick = {
                    window = ""
                    trigger = ""
                    saveFailed = false
                }) { Text("恢复默认") }
                // Shown after onSave returned false, until the next edit or reset.
                if (saveFailed) {
                    Text(stringResource(R.string.model_context_save_failed), color = MikaTheme.colors.bad)
                }
            }
        },
        {
            // Save passes the draft, where blank fields are null, to onSave. A true result closes
            // the dialog and false keeps it open with the failure text; the button is disabled
            // while either field is invalid.
            TextButton(
                onClick = {
                    if (onSave(cfg.id, draft)) open = false else saveFailed = true
                },
                modifier = Modifier.testTag("context-save"),
                enabled = !badWindow && !badTrigger,
            ) { Text("保存") }
        },
        {
            // Cancel closes the dialog without saving.
            TextButton(onClick = { open = false }) { Text("取消") }
        },
    )
}

// Only plain digits are accepted (no sign), and the value must be above zero.
private fun positiveInt(value: String): Int? =
    value.trim().takeIf { text -> text.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

/** 模型的能力标签行。 */
@Composable
fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // Wrapping row of capability tags, one per label from the copy helper.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A tag uses the accent tone only when it is enabled and accent is true, so passing accent
        // = false shows every tag in the neutral tone.
        ModelSetupCopy.tags(o, forVision).forEach { (label, enabled) ->
            CapabilityTag(label, if (enabled && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}

/**
 * Opens the account or usage page for a sign-in kind in the browser.
 */
private fun openSignInPage(context: Context, kind: SignInKind?) {
  // xAI and OpenRouter each get their own page; null and every other kind fall back to the ChatGPT
  // usage page.
  val url = when (kind) { SignInKind.Xai -> "https://accounts.x.ai"; SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"; else -> "https://chatgpt.com/settings/usage" }

  // The chosen page is opened through openInBrowser.
  openInBrowser(context, url)
}

// Hint under the add-provider form with a tappable link that applies the suggested preset.
@Composable
private fun PresetSuggestion(form: AddForm, preset: String, onUse: () -> Unit) {
    // Colours for the warning note and the accent link.
    val colors = MikaTheme.colors
    // The warning note explaining the suggestion.
    FooterNote(
        ModelSetupCopy.presetSuggestion(form),
        Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        color = colors.warn,
    )
    // Tapping the link calls onUse, which selects the suggested preset by its label.
    Text(
        ModelSetupCopy.usePreset(preset),
        Modifier.padding(start = 16.dp, bottom = 12.dp)
            .clickable { onUse() }
            .testTag("setup-use-preset")
            .padding(vertical = 4.dp),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A one-button notice shown over the setup form while the state asks for it. Tapping outside and
 * the button both call onDismiss.
 */
@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    // The dialog's title, text and single confirm button.
    com.pelberio.mika.ui.components.MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text("Welcome") },
        text = {
            Text(
                "Replace the API key with your own from open.minimax.io to keep using it. Enjoy Mika!",
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it") }
        },
    )
}

// The preset chips of the add form; the chosen preset is selected.
@Composable
private fun ProviderPresetChips(form: AddForm, actions: ModelSetupActions) {
    // Presets are matched by label, both to mark the selected chip and to select a preset.
    ProviderPresets.all.forEach { preset ->
        SelectChip(preset.label, form.preset == preset.label, { actions.selectPreset(preset.label) })
    }
}

// The interface chips of a custom provider. ChatGPT and xAI connect through their own sign-in.
@Composable
private fun ProviderFormHeader(form: AddForm, actions: ModelSetupActions) {
    // Every interface kind except ChatGpt and Xai gets a chip; the chip for the current kind is
    // shown selected.
    ProviderConfig.Kind.entries.filter { it != ProviderConfig.Kind.ChatGpt && it != ProviderConfig.Kind.Xai }.forEach { kind ->
        SelectChip(ModelsCopy.kindLabel(kind), form.kind == kind, { actions.setKind(kind) })
    }
}

// Shows or hides the typed key.
@Composable
private fun ApiKeyTrailing(colors: MikaColors, showKey: MutableState<Boolean>) {
    // Tapping the icon flips showKey, which masks or unmasks the key field. The icon has no
    // content description.
    Icon(
        if (showKey.value) MikaIcons.eyeOff else Icons.Outlined.Visibility,
        null,
        Modifier.size(20.dp).clickable { showKey.value = !showKey.value }.testTag("setup-show-key"),
        colors.ink3,
    )
}
