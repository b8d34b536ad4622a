/*
 * Shows a single-line, masked text field bound to `key`, on a filled, rounded background, with a
 * hint drawn while the field is empty. Each edit writes straight into `key.value`, so whoever owns
 * that state reads the entered key. Nothing here validates or trims the text.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaType

/** The new-key field in the detail sheet; the hint shows while it is empty. */
internal class ProviderDetailKeyField(
    private val colors: MikaColors,
    private val key: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The `Box` stacks its children at top-start, so the hint and the text field overlap in
        // the same padded spot.
        Box(
            Modifier
                .fillMaxWidth()
                .keepsKeyboard()
                .background(colors.fill, MikaShapes.button)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn only while `key.value` is empty, and because it comes before the
            // field it sits beneath the field's text.
            if (key.value.isEmpty()) Text(ModelsCopy.NEW_KEY_HINT, color = colors.ink3, style = MikaType.body)
            // Password masking changes only what is displayed, while `key.value` keeps the real
            // characters. `singleLine` keeps the input to one line.
            BasicTextField(
                value = key.value,
                onValueChange = { key.value = it },
                modifier = Modifier.fillMaxWidth().testTag("new-key"),
                textStyle = MikaType.body.copy(color = colors.ink),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
}
