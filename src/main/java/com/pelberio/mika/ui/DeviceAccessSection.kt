/*
 * Shows a device access settings section where the user can switch access on or off and set,
 * replace or clear a PIN or password credential. It reads the current state from the settings'
 * config flow and writes back through the settings' setters. Every write goes through one local
 * helper that runs it on the IO dispatcher, locks the controls with a busy flag and records any
 * failure for a footer note. While the editor is open, the host activity's window gets
 * FLAG_SECURE.
 */
package com.pelberio.mika.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.R
import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.core.device.DeviceCredential
import com.pelberio.mika.settings.DeviceAccessSettings
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DeviceAccessSection(settings: DeviceAccessSettings) {
    // Collected as state so the labels and the switch recompose whenever the stored config
    // changes.
    val config by settings.config.collectAsState()
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the editor, draft and typed values reset whenever
    // this section leaves composition.
    val editing = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(CredentialKind.Pin) }
    val value = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    // Busy disables every input and button during a write; failed keeps the error note visible
    // until the next write starts.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }

    // Both fields are wiped before hiding so a typed secret never reappears the next time the
    // editor opens.
    fun closeEditor() {
        value.value = ""
        repeat.value = ""
        editing.value = false
    }

    // The early return means a double tap launches only one write. The action runs on IO, while
    // done runs back on the scope's dispatcher and only after success. Cancellation is rethrown so
    // that leaving composition is not reported as a failed save, and finally clears busy on every
    // path.
    fun change(action: () -> Unit, done: () -> Unit = {}) {
        if (busy.value) return
        busy.value = true
        failed.value = false
        scope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                done()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failed.value = true
            } finally {
                busy.value = false
            }
        }
    }

    // Null when no Activity is found among the context wrappers; the effect below then changes
    // nothing.
    val window = findActivity(LocalContext.current)?.window
    // Keep the window out of screenshots while the credential editor is open, unless it was already secure.
    DisposableEffect(editing.value, window) {
        // Read before the flag is added. With no window it defaults to true, so dispose never
        // clears a flag this effect did not set.
        val alreadySecure = window?.attributes?.let { it.flags and FLAG_SECURE != 0 } ?: true
        // Captured per run: when editing turns false, the old run disposes with active true and
        // clears the flag it added.
        val active = editing.value
        if (active && window != null) {
            window.addFlags(FLAG_SECURE)
        }
        onDispose {
            if (active && !alreadySecure) {
                window?.clearFlags(FLAG_SECURE)
            }
        }
    }

    GroupLabel(stringResource(R.string.device_access_group))
    GroupCard {
        ListRow(
            icon = MikaIcons.desktop,
            title = stringResource(R.string.device_access_title),
            subtitle = stringResource(R.string.device_access_sub),
            showChevron = true,
            trailing = {
                MikaSwitch(
                    checked = config.enabled,
                    onCheckedChange = { enabled ->
                        change({ settings.enabled = enabled })
                    },
                    modifier = Modifier.testTag("device-access-enabled"),
                    enabled = !busy.value,
                )
            },
        )
        val secured = config.kind != null
        ListRow(
            icon = MikaIcons.key,
            title = stringResource(R.string.device_access_credential),
            subtitle = stringResource(
                when {
                    // Blocked is checked first, so it wins even when a kind is stored.
                    config.blocked -> R.string.device_access_blocked
                    config.kind == CredentialKind.Pin -> R.string.device_access_pin_saved
                    config.kind == CredentialKind.Password -> R.string.device_access_password_saved
                    else -> R.string.device_access_no_credential
                },
            ),
            tone = if (config.blocked) TileTone.Bad else TileTone.Neutral,
            onClick = {
                if (!busy.value) {
                    // The editor starts on the stored kind, or on Pin when nothing is stored.
                    draft.value = config.kind ?: CredentialKind.Pin
                    editing.value = true
                }
            },
        )
        // Clear is hidden while editing so it cannot race a pending save.
        if (secured && !editing.value) {
            RowActions {
                MikaButton(
                    text = stringResource(R.string.device_access_clear),
                    onClick = {
                        change({ settings.clearCredential() })
                    },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy.value,
                )
            }
        }
    }
    FooterNote(stringResource(R.string.device_access_foot))
    if (editing.value) {
        GroupCard {
            // Switching kind empties both fields so an entry never carries over to the other
            // credential type.
            RadioRow(stringResource(R.string.device_access_pin), draft.value == CredentialKind.Pin, {
                draft.value = CredentialKind.Pin
                value.value = ""
                repeat.value = ""
            }, compact = true, enabled = !busy.value)
            RadioRow(stringResource(R.string.device_access_password), draft.value == CredentialKind.Password, {
                draft.value = CredentialKind.Password
                value.value = ""
                repeat.value = ""
            }, enabled = !busy.value)
            InputRow(
                label = stringResource(R.string.device_access_value),
                value = value.value,
                onValueChange = { if (!busy.value) value.value = it.take(64) },
                placeholder = stringResource(R.string.device_access_value_hint),
                keyboardType = if (draft.value == CredentialKind.Pin) KeyboardType.NumberPassword else KeyboardType.Password,
                singleLine = true,
                modifier = Modifier.testTag("device-access-credential"),
            )
            InputRow(
                label = stringResource(R.string.device_access_repeat),
                value = repeat.value,
                onValueChange = { if (!busy.value) repeat.value = it.take(64) },
                placeholder = stringResource(R.string.device_access_repeat_hint),
                keyboardType = if (draft.value == CredentialKind.Pin) KeyboardType.NumberPassword else KeyboardType.Password,
                singleLine = true,
                modifier = Modifier.testTag("device-access-repeat"),
            )
            RowActions {
                // Kind and secret are captured at click time, so later state changes cannot alter
                // what gets saved. The button is enabled only when both fields match and
                // DeviceCredential.valid accepts the draft, so for example "1234" against "1243"
                // keeps it disabled. closeEditor runs only on success, so after a failure the
                // editor stays open with the values still filled in.
                MikaButton(
                    text = stringResource(R.string.device_access_save),
                    onClick = {
                        val kind = draft.value
                        val secret = value.value
                        change(
                            { settings.setCredential(kind, secret) },
                            ::closeEditor,
                        )
                    },
                    size = ButtonSize.Small,
                    enabled = !busy.value &&
                        value.value == repeat.value &&
                        DeviceCredential.valid(draft.value, value.value.toCharArray()),
                )
                // Cancel discards the draft without writing anything.
                MikaButton(
                    text = stringResource(R.string.cancel),
                    onClick = ::closeEditor,
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy.value,
                )
            }
        }
        // The hint follows the selected draft kind, not the stored one.
        FooterNote(stringResource(if (draft.value == CredentialKind.Pin) R.string.device_access_pin_hint else R.string.device_access_password_hint))
    }
    if (failed.value) {
        // This note shows the same message for a failed toggle or clear as for a failed save.
        FooterNote(stringResource(R.string.device_access_save_failed))
    }
}

/**
 * Unwraps ContextWrapper layers until it reaches an Activity. The takeIf returns null instead of
 * recursing forever when a wrapper's base context is itself.
 */
private fun findActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext.takeIf { it !== context })
    else -> null
}
