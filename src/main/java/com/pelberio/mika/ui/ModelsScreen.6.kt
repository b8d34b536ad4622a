package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** One provider's detail: verify-on-device card, model list, change key and remove. */
@Composable
internal fun ProviderDetailContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    var changingKey by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    // The model whose "use for" sheet is open, if any.
    var sheetFor by remember { mutableStateOf<ModelOption?>(null) }
    // Null when this provider has no listing entry yet; verifyMeta receives it as is.
    val listing = ui.listing[p.id]
    val options = ui.sortedOptions(p)
    Page(
        title = ModelsCopy.providerName(p),
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // "Verify on this device" card with the compat pill.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.darkCard)
                    .padding(16.dp)
                    .testTag("verify-hero"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "💻  ${ModelsCopy.VerifyImage}",
                        color = colors.darkText,
                        style = MikaType.body.copy(fontWeight = FontWeight.Bold),
                    )
                    // Takes the leftover width so the compat pill sits at the far right, or the
                    // row ends in empty space when the pill is skipped.
                    Spacer(Modifier.weight(1f))
                    // No compat pill for the Gemini provider.
                    if (p.id != "gemini") {
                        CompatChip(ui)
                    }
                }
                Text(
                    text = ModelsCopy.VerifyNonBlocking,
                    style = MikaType.caption,
                    color = colors.darkText2,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.darkPanel)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = ModelsCopy.verifyMeta(listing),
                        style = MikaType.caption.copy(fontFamily = FontFamily.Monospace),
                        color = colors.darkText,
                    )
                    Button(
                        onClick = { actions.verify() },
                        contentPadding = ButtonDefaults.ContentPadding,
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) { Text(ModelsCopy.VerifyDownload) }
                }
            }
            Text(
                text = ModelsCopy.ClaimBlurb,
                style = MikaType.caption,
                color = colors.ink2,
            )
            options.forEach { option ->
                val inUse = ui.rolesOf(p).any { it.modelId == option.id }
                ModelRow(
                    option = option,
                    badge = ModelsCopy.claimBadge(option, inUse),
                    badgeStyle = ModelsCopy.claimBadgeStyle(option, inUse),
                    highlighted = option.recommended || inUse,
                    onClick = { sheetFor = option },
                )
            }
            Button(
                onClick = { changingKey = true },
                modifier = Modifier.fillMaxWidth().testTag("change-key"),
            ) { Text(ModelsCopy.ChangeKey) }
            Button(
                onClick = { confirmRemove = true },
                modifier = Modifier.fillMaxWidth().testTag("remove-provider"),
            ) { Text(ModelsCopy.RemoveProvider) }
        }
    }
    // The sheet is shown exactly while sheetFor is non-null; tapping a model row sets it and
    // dismissing clears it.
    sheetFor?.let { option ->
        val optionId = option.id
        UseAsSheet(
            ui = ui,
            provider = p,
            optionId = optionId,
            onUse = remember(actions, option) { { role: ModelRole -> actions.use(role, option.id) } },
            onSetVision = remember(actions, option) { { on: Boolean -> actions.setVision(option.id, on) } },
            onDismiss = remember { { sheetFor = null } },
        )
    }
    if (changingKey) {
        // Remembered inside the `if`, so the field leaves composition when the dialog closes and
        // every reopening starts empty; a typed key is never kept between openings.
        var key by remember { mutableStateOf("") }
        // Confirm closes the dialog before anything else, and a blank or whitespace-only key
        // closes it without calling changeKey.
        MikaDialog(
            onDismissRequest = { changingKey = false },
            title = { Text(ModelsCopy.ChangeKey) },
            text = {
                Column {
                    OutlinedTextField(
                        value = key,
                        onValueChange = { key = it },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = colors.accent),
                        modifier = Modifier.fillMaxWidth().testTag("key-field"),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        changingKey = false
                        if (key.isNotBlank()) actions.changeKey(key)
                    },
                ) { Text(ModelsCopy.Confirm) }
            },
            dismissButton = {
                TextButton(onClick = { changingKey = false }) { Text(ModelsCopy.Cancel) }
            },
        )
    }
    if (confirmRemove) {
        // The body lists the roles from rolesOf(p), so the warning names every role this provider
        // currently serves.
        MikaDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(ModelsCopy.deleteTitle(ModelsCopy.providerName(p))) },
            text = { Text(ModelsCopy.deleteBody(ui.rolesOf(p))) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        actions.remove()
                    },
                    modifier = Modifier.testTag("confirm-delete"),
                ) {
                    Text("⚠️  ${ModelsCopy.Delete}", color = colors.onAccent)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(ModelsCopy.Cancel) }
            },
        )
    }
}
