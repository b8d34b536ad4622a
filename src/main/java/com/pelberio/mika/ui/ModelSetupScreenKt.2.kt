package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.theme.MikaTheme

// Hint under the add-provider form with a tappable link that applies the suggested preset.
@Composable
private fun PresetSuggestion(form: AddForm, preset: String, onUse: () -> Unit) {
    val colors = MikaTheme.colors
    FooterNote(
        ModelSetupCopy.presetSuggestion(form),
        Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        color = colors.warn,
    )
    // Modifier order matters: the outer start and bottom padding sit outside the clickable, so
    // that margin ignores taps, while the inner vertical padding lies inside it and enlarges the
    // touch target.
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
 * Dismissing from outside and tapping "Got it" both call onDismiss, so the caller sees one close
 * path either way.
 */
@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    com.pelberio.mika.ui.components.MikaDialog(
        onDismiss = onDismiss,
        title = { Text("Welcome") },
        content = {
            Text(
                "Replace the API key with your own from open.minimax.io to keep using it. Enjoy Mika!",
            )
        },
        confirm = {
            TextButton(onClick = onDismiss) { Text("Got it") }
        },
    )
}
