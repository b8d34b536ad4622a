/*
 * Keeps every argument of settingsScreenSection8 as a field and implements (Composer, Int) -> Unit
 * so the section can be called again with the same values. The captured values include system
 * status, texts, capsule mode, app language, one Boolean change handler and many action callbacks.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus

/** Re-runs settings section 8 with its captured arguments on recomposition. */
class SettingsScreenLambda8(
    val systemStatus: SystemStatus,
    val title: String,
    val subtitle: String,
    val onAction3: () -> Unit,
    val onChange4: (Boolean) -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val capsuleMode: CapsuleMode,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val appLanguage: AppLanguage,
    val onAction13: () -> Unit,
    val onAction14: () -> Unit,
    val onAction15: () -> Unit,
    val onAction16: () -> Unit,
    val text17: String,
    val text18: String,
    val onAction19: () -> Unit,
    val number20: Int,
    val number21: Int,
    val number22: Int
) : (Composer, Int) -> Unit {
    /**
     * The composer and changed flags are the only inputs taken per call; the captured fields are
     * never modified after construction.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The positional order here must line up with the section's parameters, since several
        // neighbours share a type. Swapping two of the () -> Unit callbacks, or text17 with
        // text18, would still compile but would wire the wrong behaviour. number20, number21 and
        // number22 are passed through unchanged.
        settingsScreenSection8(
            systemStatus,
            title,
            subtitle,
            onAction3,
            onChange4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            capsuleMode,
            onAction10,
            onAction11,
            appLanguage,
            onAction13,
            onAction14,
            onAction15,
            onAction16,
            text17,
            text18,
            onAction19,
            number20,
            number21,
            number22,
            composer,
            changed
        )
    }
}
