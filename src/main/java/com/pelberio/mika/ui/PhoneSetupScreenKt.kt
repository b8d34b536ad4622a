package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.PairingCode
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Collapsible form for entering a pairing code by hand, with an optional port field.
 * Invalid input shows an inline error instead of calling [onPair].
 */
@Composable
private fun ManualCode(
    showPort: Boolean,
    onPair: (String, port: Int?) -> Unit,
) {
    // These are declared above the early return, so text typed before collapsing is still there
    // when the form is reopened.
    var manualOpen by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // Only the error uses plain remember, so it is dropped when the activity is recreated while
    // the typed code and port are kept.
    var errorText by remember { mutableStateOf<String?>(null) }
    // The click target takes in the 4dp vertical padding after clickable but not the 8dp top gap
    // before it.
    Text(
        PhoneSetupCopy.MANUAL_TOGGLE,
        modifier =
            Modifier
                .padding(top = 8.dp)
                .clickable { manualOpen = !manualOpen }
                .padding(vertical = 4.dp)
                .testTag("setup-manual"),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
    if (!manualOpen) return
    Text(
        PhoneSetupCopy.MANUAL_HINT,
        color = MikaTheme.colors.ink3,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
    // Any edit clears the error, so a message never outlives the input it described.
    OutlinedTextField(
        value = code,
        onValueChange = {
            code = it
            errorText = null
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .keepsKeyboard()
                .testTag("setup-code"),
        label = { Text(PhoneSetupCopy.MANUAL_LABEL) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    if (showPort) {
        OutlinedTextField(
            value = port,
            onValueChange = {
                port = it
                errorText = null
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .keepsKeyboard()
                    .testTag("setup-port"),
            label = { Text(PhoneSetupCopy.MANUAL_PORT_LABEL) },
            supportingText = { Text(PhoneSetupCopy.MANUAL_PORT_HINT) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    errorText?.let {
        Text(
            it,
            modifier = Modifier.padding(top = 4.dp),
            color = MikaTheme.colors.bad,
            fontSize = 12.5.sp,
        )
    }
    PillButton(
        label = PhoneSetupCopy.SUBMIT,
        primary = true,
        tag = "setup-submit",
    ) {
        val normalized = PairingCode.normalize(code)
        // A blank or hidden port is passed as null rather than treated as invalid.
        val parsedPort =
            if (showPort && port.isNotBlank()) PairingCode.port(port) else null
        errorText =
            when {
                normalized == null -> PhoneSetupCopy.CODE_INVALID
                showPort && port.isNotBlank() && parsedPort == null -> {
                    PhoneSetupCopy.PORT_INVALID
                }
                else -> null
            }
        // The check on normalized lets it pass as a non-null String; a null errorText already
        // implies it.
        if (errorText == null && normalized != null) onPair(normalized, parsedPort)
    }
}

/**
 * Port-only field for the connect step. Input that [ConnectPortInput] rejects
 * marks the field invalid inline instead of submitting.
 */
@Composable
private fun ConnectPort(onConnect: (Int) -> Unit) {
    var port by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the invalid mark resets on recreation while the port text is kept.
    var invalid by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = port,
        onValueChange = {
            port = it
            invalid = false
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .keepsKeyboard()
                .testTag("setup-connect-port"),
        label = { Text(PhoneSetupCopy.CONNECT_PORT_LABEL) },
        supportingText = {
            Text(
                if (invalid) PhoneSetupCopy.PORT_INVALID else PhoneSetupCopy.CONNECT_PORT_HINT,
                color =
                    if (invalid) {
                        MikaTheme.colors.bad
                    } else {
                        MikaTheme.colors.ink3
                    },
            )
        },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    PillButton(
        label = PhoneSetupCopy.CONNECT_PORT_SUBMIT,
        primary = false,
        tag = "setup-connect-port-submit",
    ) {
        val parsed = ConnectPortInput.parse(port)
        // Each press recomputes the mark, so a valid port clears an earlier error before
        // connecting.
        invalid = parsed == null
        if (parsed != null) onConnect(parsed)
    }
}
