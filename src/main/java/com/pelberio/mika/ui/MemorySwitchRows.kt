/*
 * Shows the three memory switches from the current MemoryUi state, and each toggle gives the view
 * model a function that copies the switches with only its own field changed.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

/** 三个开关。改动只写一个字段。 */
@Composable
internal fun MemorySwitchRowsMA(vm: MemoryViewModel, uiState: State<MemoryUi>) {
    // Only the memory-use switch is marked as primary.
    SwitchRow(
        stringResource(com.pelberio.mika.R.string.memory_use), stringResource(com.pelberio.mika.R.string.memory_use_sub),
        uiState.value.switches.useMemory, primary = true
    ) { enabled -> vm.setSwitches { it.copy(useMemory = enabled) } }
    // Example: turning this off passes { it.copy(autoRemember = false) }, so useMemory and
    // learnSkills keep their current values.
    SwitchRow(
        stringResource(com.pelberio.mika.R.string.memory_auto), stringResource(com.pelberio.mika.R.string.memory_auto_sub),
        uiState.value.switches.autoRemember
    ) { enabled -> vm.setSwitches { it.copy(autoRemember = enabled) } }
    SwitchRow(
        stringResource(com.pelberio.mika.R.string.memory_learn), stringResource(com.pelberio.mika.R.string.memory_learn_sub),
        uiState.value.switches.learnSkills
    ) { enabled -> vm.setSwitches { it.copy(learnSkills = enabled) } }
}
