/*
 * Captures all arguments of settingsScreenSection55 in fields and exposes them as a (Composer,
 * Int) function. Callers can then run the section again without rebuilding its parameter list.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/** Re-runs settings section 55 with its captured arguments on recomposition. */
class SettingsScreenLambda55(
    val onAction0: () -> Unit,
    val title: String,
    val subtitle: String,
    val onAction3: () -> Unit,
    val sandboxStatus: SandboxStatus,
    val onAction5: () -> Unit,
    val flag6: Boolean,
    val onAction7: () -> Unit,
    val optionalFlag8: Boolean?,
    val onAction9: () -> Unit,
    val count10: Int?,
    val onAction11: () -> Unit,
    val flag12: Boolean,
    val onAction13: () -> Unit,
    val number14: Int,
    val number15: Int,
    val number16: Int
) : (Composer, Int) -> Unit {
    /**
     * Only composer and changed vary between calls; every other value is whatever was captured at
     * construction.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // optionalFlag8 and count10 stay nullable on the way through, and number14, number15 and
        // number16 are forwarded unchanged as the last captured arguments.
        settingsScreenSection55(
            onAction0,
            title,
            subtitle,
            onAction3,
            sandboxStatus,
            onAction5,
            flag6,
            onAction7,
            optionalFlag8,
            onAction9,
            count10,
            onAction11,
            flag12,
            onAction13,
            number14,
            number15,
            number16,
            composer,
            changed
        )
    }
}
