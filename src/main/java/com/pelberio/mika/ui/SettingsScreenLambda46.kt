/*
 * Holds every argument of settingsScreenSection46 as a field so that the section can be called
 * again later as a plain (Composer, Int) function. The stores, status, text values, callbacks and
 * trailing ints are kept exactly as given.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus

/** Re-runs settings section 46 with its captured arguments on recomposition. */
class SettingsScreenLambda46(
    val providerStore: ProviderStore,
    val systemStatus: SystemStatus,
    val label: String,
    val onChange3: (String) -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val enabled: Boolean,
    val onChange8: (Boolean) -> Unit,
    val subtitle: String,
    val onAction10: () -> Unit,
    val mcpServerStore: McpServerStore,
    val number12: Int,
    val number13: Int,
    val number14: Int
) : (Composer, Int) -> Unit {
    /**
     * composer and changed are supplied by the caller at invoke time rather than stored, so each
     * run uses the composer it is handed.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments go in declaration order, which must match the section's parameter list.
        // number12, number13 and number14 pass through unchanged after mcpServerStore.
        settingsScreenSection46(
            providerStore,
            systemStatus,
            label,
            onChange3,
            onAction4,
            onAction5,
            onAction6,
            enabled,
            onChange8,
            subtitle,
            onAction10,
            mcpServerStore,
            number12,
            number13,
            number14,
            composer,
            changed
        )
    }
}
