package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme
import java.util.Locale

@Composable
private fun ModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
    onSave: (String, ModelContextSettings) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // Blank or non-positive input means "use the default".
    fun positiveInt(s: String): Int? = s.trim().toIntOrNull()?.takeIf { it > 0 }

    if (ui.roles[role] !is RoleChoice.Model) return
    val cfg = ui.configFor(role) ?: return
    val settings = ui.providerOf(cfg)?.contextSettings?.get(cfg.model) ?: ModelContextSettings()
    var open by rememberSaveable(cfg.id) { mutableStateOf(false) }
    ModelOptionButton(
        stringResource(R.string.model_context_title),
        "context-" + role.name.lowercase(Locale.ROOT),
        modifier,
    ) { open = true }
    // The field state below sits after this return, so it leaves composition when the dialog
    // closes and each reopening reloads the stored settings.
    if (!open) return

    // Keyed on cfg.id so another config starts from its own values. rememberSaveable keeps the
    // draft across recreation.
    var window by rememberSaveable(cfg.id) { mutableStateOf(settings.windowTokens?.toString() ?: "") }
    var trigger by rememberSaveable(cfg.id) { mutableStateOf(settings.triggerTokens?.toString() ?: "") }
    // This uses plain remember, so the failure note is not kept across recreation.
    var saveFailed by remember { mutableStateOf(false) }

    // Invalid text maps to null here, but Save is disabled while either field is bad.
    val draft = ModelContextSettings(positiveInt(window), positiveInt(trigger))
    val modelWindow = cfg.capabilities.contextTokens
    val limits = draft.limits(modelWindow)
    // Non-blank text that parses to no positive number, such as "0" or "abc", is an error. Blank
    // text is not, because it means the default.
    val badWindow = window.isNotBlank() && draft.windowTokens == null
    // A trigger the limits had to adjust counts as invalid too.
    val badTrigger = trigger.isNotBlank() &&
        (draft.triggerTokens == null || (!badWindow && draft.triggerTokens != limits.trigger))
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

    MikaDialog(
        { open = false },
        Modifier.imePadding(),
        { Text(stringResource(R.string.model_context_title)) },
        {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(cfg.model)
                Text(stringResource(R.string.model_context_note))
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
                                // The window error takes precedence because the trigger bound in
                                // the next message comes from limits.window.
                                badWindow -> "请先修正上下文窗口"
                                badTrigger -> "请输入小于 ${limits.window} 的正整数"
                                else -> "留空使用默认值"
                            }
                        )
                    },
                    isError = badTrigger,
                    keyboardOptions = keyboard,
                    singleLine = true,
                )
                // The effective limits are shown when the window parses and the trigger is blank
                // or positive. A trigger the limits adjusted still shows here, with its adjusted
                // value, while its field is marked as an error.
                if (!badWindow && (trigger.isBlank() || draft.triggerTokens != null)) {
                    Text(
                        stringResource(R.string.model_context_effective, limits.window, limits.trigger),
                        Modifier.testTag("context-effective"),
                    )
                }
                // This only clears the fields. Nothing is stored until Save.
                TextButton(onClick = {
                    window = ""
                    trigger = ""
                    saveFailed = false
                }) { Text("恢复默认") }
                if (saveFailed) {
                    Text(stringResource(R.string.model_context_save_failed), color = MikaTheme.colors.bad)
                }
            }
        },
        {
            // The dialog closes only when onSave reports success. Otherwise it stays open with the
            // failure note, which the next edit clears.
            TextButton(
                onClick = {
                    if (onSave(cfg.id, draft)) open = false else saveFailed = true
                },
                modifier = Modifier.testTag("context-save"),
                enabled = !badWindow && !badTrigger,
            ) { Text("保存") }
        },
        {
            TextButton(onClick = { open = false }) { Text("取消") }
        },
    )
}
