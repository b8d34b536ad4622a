/*
 * Holds thin read and write helpers over Compose MutableState values, a parser for positive whole
 * numbers, and the Tags composable that lays out a model's capability tags. Each helper only gets
 * or sets state.value, so a write through one notifies Compose readers just as a direct assignment
 * would.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.CapabilityTag

private fun readContextFlagFirst(state: MutableState<Boolean>): Boolean = state.value

private fun writeContextFlagFirst(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContextText(state: MutableState<String>): String = state.value

private fun readContextValue(state: MutableState<String>): String = state.value

private fun readContextFlagSecond(state: MutableState<Boolean>): Boolean = state.value

private fun writeContextFlagSecond(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Only plain digits are accepted (no sign), and the value must be above zero.
private fun positiveInt(value: String): Int? =
    value.trim().takeIf { text -> text.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

/** 模型的能力标签行。 */
@Composable
fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // FlowRow wraps the tags onto further lines when they run past the available width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each entry pairs a label with an enabled flag, and a tag gets the accent tone only when
        // it is enabled and accent is true, so accent = false renders every tag neutral.
        ModelSetupCopy.tags(o, forVision).forEach { (label, enabled) ->
            CapabilityTag(label, if (enabled && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}

/**
 * These nullable writers store null into the state when given null rather than skipping the write.
 */
private fun writeModelRole(state: MutableState<ModelRole?>, value: ModelRole?) {
    state.value = value
}

private fun writeSetupText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeSignInKind(state: MutableState<SignInKind?>, value: SignInKind?) {
    state.value = value
}

private fun writeContextText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeContextValue(state: MutableState<String>, value: String) {
    state.value = value
}
