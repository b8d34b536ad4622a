/*
 * Lists every AppLanguage as a radio row, checks the current one, and adds a detail line only
 * under the System entry.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun LanguageRows(
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
) {
    // The click lambda is remembered with the current language as a key, so the guard below always
    // compares against the latest selection. For example, with language = System, tapping System
    // does nothing, while tapping any other entry passes that entry to onLanguage.
    AppLanguage.entries.forEachIndexed { index, lang ->
        RadioRow(
            label = languageLabel(lang),
            selected = lang == language,
            onClick = remember(lang, language, onLanguage) {
                {
                    // Selecting the current language again does nothing.
                    if (lang != language) onLanguage(lang)
                }
            },
            detail = if (lang == AppLanguage.System) stringResource(R.string.language_system_detail) else null,
            first = index == 0,
        )
    }
}
