package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
fun ManualModel(
    provider: Provider,
    state: ListState,
    enabled: Boolean,
    onUse: (String) -> Unit,
) {
    // rememberSaveable keeps the typed name across configuration changes.
    val name = rememberSaveable { mutableStateOf("") }
    val running = state == ListState.Running
    // Blank input or a running test disables the action, so a second tap can't start another test
    // while one is in progress.
    val usable = name.value.isNotBlank() && !running
    // 用作例：baseUrl 对上 preset 时用其 kind，匹配不到 preset 一律走 provider 的 kind 兜底。
    val preset = ProviderPresets.forHost(provider.baseUrl)
    val kind = preset?.kind ?: provider.kind
    val hint = ModelSetupCopy.modelExample(kind)
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        value = name.value,
        onValueChange = { name.value = it },
        placeholder = hint,
        enabled = enabled,
        modifier = Modifier.testTag("manual-model"),
    ) {
        val label = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE
        val color = if (usable) MikaTheme.colors.accent else MikaTheme.colors.ink3
        // Sends the trimmed name, so surrounding spaces never reach onUse; the text greys out
        // while it can't be used.
        Text(
            label,
            modifier = Modifier
                .clickable(enabled = usable) { onUse(name.value.trim()) }
                .testTag("manual-model-use"),
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
