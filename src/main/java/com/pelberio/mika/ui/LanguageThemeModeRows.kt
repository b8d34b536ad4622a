/*
 * Lists every ThemeMode as a radio row. The current mode is read from a State, and a new pick is
 * written directly through FeatureFlags.setThemeMode. Only the System row gets a detail line.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun LanguageThemeModeRows(
    themeMode: State<ThemeMode>,
    flags: FeatureFlags,
) {
    // The key is the State object, not its value. This still works because the click lambda reads
    // themeMode.value at tap time, when it sees the latest mode, rather than at creation.
    ThemeMode.entries.forEachIndexed { index, mode ->
        RadioRow(
            label = appearanceLabel(mode),
            selected = mode == themeMode.value,
            onClick = remember(mode, themeMode, flags) {
                {
                    // Skip redundant persist for the already-selected theme.
                    if (mode != themeMode.value) flags.setThemeMode(mode)
                }
            },
            detail = if (mode == ThemeMode.System) stringResource(R.string.appearance_system_detail) else null,
            first = index == 0,
        )
    }
}
