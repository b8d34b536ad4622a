/*
 * Builds the speech-recognition picker and its Doubao credential page. A stateful entry composable
 * connects a ModelSetupViewModel and the app's speech service to a SpeechPickActions bundle of
 * callbacks. It then shows either the Doubao setup page or the stateless picker content, depending
 * on the local doubaoSetup flag. The picker lists system recognition and Off, a Doubao row, and
 * one group per provider with its models, and it shows a footer for each provider whose probe
 * failed. The setup page keeps its form fields to itself and only changes anything through
 * saveDoubao, useDoubao or clearDoubao.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDivider
import com.pelberio.mika.ui.components.MikaSpinner
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowActionText
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.DoubaoCredentials
import com.pelberio.mika.voice.DoubaoProtocol
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechOptions
import com.pelberio.mika.voice.SystemCapability
import com.pelberio.mika.voice.SystemSpeech

/**
 * The speech model picker: system recognition, Doubao or a provider model.
 */
@Composable
fun SpeechModelScreen(store: ProviderStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current.applicationContext
    // When the application context is not a MikaApp, app and speech are null and doubaoSaved
    // starts false.
    val app = ctx as? MikaApp
    val speech = app?.speech
    // This is read once when the screen enters composition; afterwards only the saveDoubao and
    // clearDoubao actions change it.
    var doubaoSaved by remember { mutableStateOf(speech?.hasDoubaoCredentials == true) }
    var doubaoSetup by remember { mutableStateOf(false) }
    // The view model is created once per screen entry. systemSpeech is a lambda, so the silent
    // flag is read again each time it is called.
    val vm = remember {
        ModelSetupViewModel(
            store = store,
            scope = scope,
            speech = speech,
            systemSpeech = { SystemSpeech.capability(ctx, speech?.systemSilent?.value == true) },
        )
    }
    val state by vm.state.collectAsState()
    val speechProbe by vm.speechProbe.collectAsState()

    // Runs once per entry; clearing the probe map keeps failures from an earlier visit from
    // showing up as footers.
    LaunchedEffect(Unit) {
        vm.ensureListed()
        vm.clearSpeechProbe()
    }

    // Rebuilt on every recomposition. pick leaves the screen at once, while pickModel hands onBack
    // to the view model, which then decides when the screen closes.
    val actions = SpeechPickActions(
        pick = { choice -> vm.pickSpeech(choice); onBack() },
        pickModel = { providerId, model -> vm.pickSpeechModel(providerId, model, onBack) },
        openDoubao = { doubaoSetup = true },
        saveDoubao = { apiKey, appId, accessKey, resourceId ->
            checkNotNull(speech).saveDoubao(DoubaoCredentials(apiKey, appId, accessKey), resourceId)
            doubaoSaved = true
            vm.pickSpeech(SpeechChoice.Doubao(resourceId))
            doubaoSetup = false
        },
        useDoubao = { resourceId ->
            vm.pickSpeech(SpeechChoice.Doubao(resourceId))
            doubaoSetup = false
        },
        clearDoubao = {
            speech?.clearDoubao()
            doubaoSaved = false
            speech?.let { vm.pickSpeech(it.choice.value) }
            doubaoSetup = false
        },
    )

    // The early return removes the setup page from composition when it closes, so its typed fields
    // are dropped and not kept for the next visit.
    if (doubaoSetup) {
        // While setup is open, the system back key closes only the setup page, not the whole
        // screen.
        BackHandler { doubaoSetup = false }
        DoubaoSetupPage(
            choice = state.speechChoice,
            configured = doubaoSaved,
            actions = actions,
            onBack = { doubaoSetup = false },
        )
        return
    }

    SpeechModelContent(state, speechProbe, actions, onBack, doubaoConfigured = doubaoSaved)
}

/** Preview-safe speech model content. All device speech and network access live outside this function. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SpeechModelContent(
    ui: ModelSetupUi,
    probe: Map<String, String>,
    actions: SpeechPickActions,
    onBack: () -> Unit,
    doubaoConfigured: Boolean = false,
) {
    val mika = MikaTheme.colors
    val system = ui.systemSpeech
    val speech = ui.speechChoice
    // Auto lights the system row as well, but only when system recognition is usable. For example,
    // Auto with an unusable recogniser leaves that row unselected.
    val systemOn = system.usable && (speech == SpeechChoice.System || speech == SpeechChoice.Auto)

    Page(tr(R.string.role_speech), onBack) {
        Text(tr(R.string.speech_hint),
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = mika.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp)

        GroupCard {
            SystemSpeechRows(system, systemOn, actions, speech)
        }

        DoubaoRow(speech, doubaoConfigured, actions)

        // One group per provider; a selected model missing from the list is still shown.
        val groups = SpeechOptions.groups(ui.providers)
        // Only one provider id can be under test at a time, because speechTesting holds a single
        // value.
        for (g in groups) {
            val pid = g.provider.id
            val testing = ui.speechTesting == pid
            GroupLabel(ModelsCopy.providerName(g.provider))
            val selectedProvider = speech as? SpeechChoice.Provider
            val selectedModel = selectedProvider?.takeIf { it.providerId == pid }?.model
            // A selected model that is missing from the list is appended. For example, models [a,
            // b] with c selected for this provider give [a, b, c].
            val models = if (selectedModel == null || selectedModel in g.models) g.models
            else g.models + selectedModel
            GroupCard {
                // With no models, the row shows the testing text; the spinner appears only while
                // this provider is actually under test.
                if (models.isEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(16.dp, 14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (testing) { MikaSpinner(14); Spacer(Modifier.width(10.dp)) }
                        Text(ModelSetupCopy.TESTING, color = mika.ink3, fontSize = 14.sp)
                    }
                } else models.forEachIndexed { i, m ->
                    if (i > 0) MikaDivider()
                    RadioRow(
                        label = m,
                        selected = selectedModel == m,
                        onClick = { actions.pickModel(pid, m) },
                        detail = m,
                        mono = true,
                        wrap = true,
                        note = null,
                    ) { ModelRowActions(testing, { actions.pickModel(pid, m) }, mika) }
                }
            }
            // The map is keyed by provider id. The effect is keyed on the failure text, so a new
            // message scrolls into view again.
            val failure = probe[pid]
            if (failure != null) {
                val failureFocus = remember { BringIntoViewRequester() }
                LaunchedEffect(failure) { failureFocus.bringIntoView() }
                FooterNote(failure, Modifier.bringIntoViewRequester(failureFocus).testTag("speech-pick-failed"), mika.bad)
            } else if (testing && models.isNotEmpty()) {
                FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("speech-pick-running"))
            }
        }
        FooterNote(tr(R.string.speech_footer), Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun DoubaoRow(speech: SpeechChoice, configured: Boolean, actions: SpeechPickActions) {
    val mika = MikaTheme.colors
    GroupLabel(tr(R.string.speech_doubao_group))
    GroupCard {
        // A Doubao choice shows as selected only when credentials are saved.
        val selected = configured && speech is SpeechChoice.Doubao
        // Falls back to the duration plan when no Doubao resource is chosen.
        val resource = (speech as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration"
        // Without saved credentials, tapping the row opens setup instead of picking Doubao.
        RadioRow(label = tr(R.string.speech_doubao_model),
            selected = selected,
            onClick = { if (configured) actions.pick(SpeechChoice.Doubao(resource)) else actions.openDoubao() },
            detail = if (configured && selected) tr(R.string.speech_doubao_configured, tr(planName(resource)))
                  else tr(R.string.speech_doubao_note),
            mono = true) {
            if (configured) Row {
                RowActionText(tr(R.string.auth_change), mika.accent, actions.openDoubao, Modifier.testTag("speech-doubao-change"))
            } else RowActionText(tr(R.string.auth_set),
                mika.accent,
                actions.openDoubao,
                Modifier.testTag("speech-doubao-open"))
        }
    }
}

/**
 * Any resource id other than the concurrent literal gets the duration label.
 */
private fun planName(resourceId: String): Int =
    if (resourceId == "volc.seedasr.sauc.concurrent") R.string.speech_doubao_concurrent
    else R.string.speech_doubao_duration

@Composable
internal fun DoubaoSetupPage(
    choice: SpeechChoice,
    configured: Boolean,
    actions: SpeechPickActions,
    onBack: () -> Unit,
) {
    val mika = MikaTheme.colors
    var legacy by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var accessKey by remember { mutableStateOf("") }
    // Seeded once from the current choice; later changes come only from the plan row.
    var resource by remember {
        mutableStateOf((choice as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration")
    }
    var saveFailed by remember { mutableStateOf(false) }
    // Only the fields of the active mode are used, each trimmed, and the other mode's fields are
    // sent empty.
    val credentials = DoubaoCredentials(
        apiKey = if (legacy) "" else apiKey.trim(),
        appId = if (legacy) appId.trim() else "",
        accessKey = if (legacy) accessKey.trim() else "",
    )
    // Whitespace-only input counts as blank. Switching mode clears every field, so these raw
    // values agree with the active mode.
    val replacementBlank = apiKey.isBlank() && appId.isBlank() && accessKey.isBlank()
    // With saved credentials and nothing new entered, only the plan is applied.
    val save = {
        saveFailed = runCatching {
            // With saved credentials and blank fields, only the chosen plan is applied through
            // useDoubao.
            if (configured && replacementBlank) {
                actions.useDoubao(resource)
            } else {
                actions.saveDoubao(credentials.apiKey, credentials.appId, credentials.accessKey, resource)
            }
        }.isFailure
        if (!saveFailed) {
            apiKey = ""
            appId = ""
            accessKey = ""
        }
    }

    Page(tr(R.string.speech_doubao_model), onBack) {
        Text(tr(R.string.speech_doubao_setup_hint),
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            color = mika.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp)
        GroupLabel(tr(R.string.speech_doubao_credentials))
        // Every field is cleared on a mode switch, so a value typed for one mode never leaks into
        // the other.
        SegmentedControl(
            options = listOf(tr(R.string.speech_doubao_new), tr(R.string.speech_doubao_legacy)),
            selectedIndex = if (legacy) 1 else 0,
            onSelect = {
                legacy = it == 1
                apiKey = ""
                appId = ""
                accessKey = ""
            },
            modifier = Modifier.padding(bottom = 8.dp),
        )
        GroupCard {
            DoubaoCredentialFields(legacy, apiKey, appId, accessKey,
                { apiKey = it }, { appId = it }, { accessKey = it })
        }
        GroupLabel(tr(R.string.speech_doubao_plan))
        GroupCard { DoubaoPlanRow(resource) { resource = it } }
        FooterNote(tr(R.string.speech_doubao_privacy), Modifier.padding(top = 8.dp))
        // Enabled either for a complete set of credentials or for applying a plan to already saved
        // ones.
        MikaButton(tr(R.string.speech_doubao_save),
            onClick = save,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("speech-doubao-save"),
            enabled = credentials.valid || (configured && replacementBlank))
        if (saveFailed) {
            FooterNote(tr(R.string.speech_doubao_save_failed), Modifier.padding(top = 8.dp), mika.bad)
        }
        // The remove action is offered only when credentials exist.
        if (configured) {
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = tr(R.string.speech_doubao_remove),
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(onClick = actions.clearDoubao)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("speech-doubao-remove"),
                    style = MikaType.body,
                    color = mika.bad,
                )
            }
        }
    }
}

@Composable
private fun SystemSpeechRows(system: SystemCapability, systemOn: Boolean, actions: SpeechPickActions, speech: SpeechChoice) {
    // The title and subtitle come from SpeechOptions for the System choice, with an empty provider
    // list passed in.
    val summary = SpeechOptions.summary(SpeechChoice.System, system, emptyList())
    RadioRow(label = summary.title, selected = systemOn, onClick = { actions.pick(SpeechChoice.System) }, detail = summary.sub)
    MikaDivider()
    RadioRow(label = tr(R.string.models_off), selected = speech == SpeechChoice.Off, onClick = { actions.pick(SpeechChoice.Off) })
}

/** What the rows of the speech picker do. */
class SpeechPickActions(
    val pick: (SpeechChoice) -> Unit,
    val pickModel: (providerId: String, model: String) -> Unit,
    val openDoubao: () -> Unit,
    val saveDoubao: (apiKey: String, appId: String, accessKey: String, resourceId: String) -> Unit,
    val useDoubao: (resourceId: String) -> Unit,
    val clearDoubao: () -> Unit,
)

/** The new console's API key, or the older console's app id with its access token. */
@Composable
private fun DoubaoCredentialFields(
    legacy: Boolean,
    apiKey: String,
    appId: String,
    accessKey: String,
    onApiKey: (String) -> Unit,
    onAppId: (String) -> Unit,
    onAccessKey: (String) -> Unit,
) {
    /**
     * Legacy mode needs two fields, an app id and a masked access key; the other mode needs one
     * masked API key.
     */
    if (legacy) {
        InputRow(tr(R.string.speech_doubao_app_id), appId, onAppId, "")
        InputRow(tr(R.string.speech_doubao_access_key), accessKey, onAccessKey, "", masked = true, showDivider = false)
    } else {
        InputRow(tr(R.string.speech_doubao_api_key), apiKey, onApiKey, "", masked = true, showDivider = false)
    }
}

@Composable
private fun DoubaoPlanRow(resource: String, onPick: (String) -> Unit) {
    // Each plan row is selected by comparing the current resource with the DoubaoProtocol constant
    // it sets.
    RadioRow(tr(R.string.speech_doubao_duration), resource == DoubaoProtocol.DURATION, { onPick(DoubaoProtocol.DURATION) })
    MikaDivider()
    RadioRow(tr(R.string.speech_doubao_concurrent), resource == DoubaoProtocol.CONCURRENT, { onPick(DoubaoProtocol.CONCURRENT) })
}

/** A spinner while the model is being tested, else the action that tests and picks it. */
@Composable
private fun ModelRowActions(testing: Boolean, onUse: () -> Unit, mika: MikaColors) {
    // The spinner replaces the use action on every row of the provider under test, so it cannot be
    // tapped again mid-test.
    if (testing) MikaSpinner(14) else RowActionText(tr(R.string.speech_model_use), mika.accent, onUse)
}
