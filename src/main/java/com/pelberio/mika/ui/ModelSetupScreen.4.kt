package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.text.isBlank

@Composable
@Suppress("LongMethod")
private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions) {
    val colors = MikaTheme.colors
    val form = ui.form
    // Key visibility is local composition state, not part of ModelSetupUi, so it resets to masked
    // whenever this form leaves composition. ApiKeyTrailing flips it.
    val showKey = remember { mutableStateOf(false) }
    // Dialog visibility is also local; the var holds the MutableState itself, and the remembered
    // lambdas below write through it.
    var confirmUntested = remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GroupLabel(ModelsCopy.ADD_PROVIDER, modifier = Modifier.weight(1f))
        // Cancel is offered only when at least one provider exists, so the form cannot be closed
        // while none is configured.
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

    AccountSignInGroup(ui = ui, openSignIn = actions.openSignIn, openProvider = actions.openProvider)

    GroupLabel(ModelsCopy.KEY_GROUP)
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProviderPresetChips(form, actions)
    }
    GroupCard {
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
                    ProviderFormHeader(form, actions)
                }
            }
        }
        if (form.urlEditable) {
            InputRow(
                label = ModelSetupCopy.BASE_URL, value = form.baseUrl, onValueChange = actions.setBaseUrl,
                placeholder = "https://…", showDivider = !form.isCustom,
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-base-url"),
            )
        }
        if (form.isCustom) {
            // defaultName is used as the placeholder only while the URL has no problem; otherwise
            // the generic hint is shown.
            InputRow(
                label = ModelSetupCopy.NAME, value = form.name, onValueChange = actions.setName,
                placeholder = if (form.urlProblem == null) form.defaultName else ModelSetupCopy.NAME_HINT,
                modifier = Modifier.testTag("setup-name"),
            )
        }
        // The key uses a password keyboard and is masked unless showKey is set; the placeholder
        // says whether a key is required for this provider.
        InputRow(
            label = "API Key", value = form.apiKey, onValueChange = actions.setApiKey,
            placeholder = if (form.keyRequired) ModelSetupCopy.KEY_HINT else ModelSetupCopy.KEY_OPTIONAL,
            showDivider = !form.urlEditable,
            keyboardType = KeyboardType.Password,
            masked = !showKey.value,
            modifier = Modifier.testTag("setup-api-key"),
            trailing = { ApiKeyTrailing(colors = colors, showKey = showKey) },
        )
        if (form.showModel) {
            InputRow(
                label = ModelSetupCopy.MODEL_NAME, value = form.model, onValueChange = actions.setModel,
                placeholder = ModelSetupCopy.modelExample(form.exampleKind),
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-model"),
            )
        }
    }
    if (!form.noList) {
        val label = if (form.manual) ModelSetupCopy.MANUAL_OFF else ModelSetupCopy.MANUAL_ON
        // The click lambda is remembered with form as a key, so it always toggles from the current
        // manual value; keying on actions alone would keep the first form captured and toggle from
        // a stale value.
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
    // The manual-entry note needs both manual mode and a model list; with noList there is no list
    // to switch away from.
    if (form.manual && !form.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, modifier = Modifier.testTag("setup-manual-note"))
    }
    // The URL problem is only shown while the URL can be edited and has been typed in.
    val urlProblem = form.urlProblem?.takeIf { form.urlEditable && !form.baseUrl.isBlank() }
    urlProblem?.let { problem ->
        FooterNote(problem, color = colors.bad)
    }
    form.suggestedPreset?.let { preset ->
        PresetSuggestion(form, preset.label, remember(actions, preset) { { actions.selectPreset(preset.label) } })
    }
    // noList shows a different note depending on whether the provider is custom or a preset.
    if (form.noList) {
        FooterNote(
            if (form.isCustom) ModelSetupCopy.NO_LIST_CUSTOM else ModelSetupCopy.NO_LIST_PRESET,
            modifier = Modifier.testTag("setup-no-list")
        )
    }
    if (form.isSelfHosted) {
        FooterNote(ModelSetupCopy.SELF_HOSTED_NOTE, modifier = Modifier.testTag("setup-self-hosted"))
    }
    form.unencryptedWarning?.let { warning ->
        FooterNote(warning, color = colors.warn, modifier = Modifier.testTag("setup-url-unencrypted"))
    }
    // While the test is Running the label changes to the testing text; whether it can be pressed
    // depends only on canTest.
    MikaButton(
        text = if (form.test == ListState.Running) ModelSetupCopy.TESTING else ModelSetupCopy.TEST_AND_SAVE,
        onClick = actions.testAndSave,
        kind = ButtonKind.Secondary,
        size = ButtonSize.Medium,
        enabled = form.canTest,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp).testTag("setup-test")
    )
    (form.test as? ListState.Failed)?.let { failed ->
        Text(
            ModelSetupCopy.failed(failed.message),
            color = colors.bad,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp).testTag("setup-test-failed"),
        )
    }
    // This button only opens a confirmation; saveUntested is reached only through the dialog's
    // confirm button, never straight from here.
    MikaButton(
        text = ModelSetupCopy.SAVE_UNTESTED,
        onClick = remember { { confirmUntested.value = true } },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = form.canSaveUntested,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("setup-save-untested"),
    )
    if (confirmUntested.value) {
        MikaDialog(
            onDismissRequest = remember { { confirmUntested.value = false } },
            title = { Text(ModelSetupCopy.UNTESTED_TITLE) },
            text = { Text(ModelSetupCopy.UNTESTED_BODY) },
            confirmButton = {
                TextButton(
                    onClick =
                        remember(actions) {
                            {
                                // The dialog flag is cleared before saveUntested runs, so the
                                // dialog closes whatever that call does to the screen state.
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
    FooterNote(ModelSetupCopy.TEST_NOTE, modifier = Modifier.padding(top = 6.dp))
}
