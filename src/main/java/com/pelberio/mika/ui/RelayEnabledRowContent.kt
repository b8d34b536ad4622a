/*
 * Supplies the trailing switch for the relay enable row, bound to config.enabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.ui.components.MikaSwitch

internal class RelayEnabledRowContent(
    private val config: RelayConfig,
    private val onEnabled: (Boolean) -> Unit,
    private val busy: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listRow: RowScope) {
        // Like the device-access switch, it reports the requested state to onEnabled and keeps
        // showing config.enabled until a new config is passed in; it is disabled while busy.
        MikaSwitch(
            checked = config.enabled,
            onCheckedChange = onEnabled,
            modifier = Modifier.testTag("relay-enabled"),
            enabled = !busy,
        )
    }
}
