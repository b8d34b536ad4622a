/*
 * Renders the network and sandbox-reset part of the advanced section inside the caller's column,
 * using only its constructor values. The switch shows networkAllowed and only reports taps through
 * onNetworkChange, so the caller must rebuild this with the new value for the switch to move. The
 * reset row resets nothing itself: a tap only sets the shared confirming state to true, and
 * whoever owns that state decides what follows.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Content of the card with the network switch and the sandbox reset row.
private class AdvancedSectionCardContent(
    private val networkAllowed: Boolean,
    private val isolationIssue: Boolean,
    private val status: SandboxStatus,
    private val onNetworkChange: (Boolean) -> Unit,
    private val confirming: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ListRow(
            icon = MikaIcons.link,
            title = SandboxCopy.NETWORK_TITLE,
            subtitle = SandboxCopy.NETWORK_SUBTITLE,
            true,
            trailing = {
                MikaSwitch(
                    checked = networkAllowed,
                    onCheckedChange = onNetworkChange,
                    modifier = Modifier.testTag("sandbox-network"),
                )
            },
        )
        // The explanation note uses the warning colour while network access is allowed and the
        // muted ink colour otherwise.
        Note(SandboxCopy.NETWORK_EXPLAIN, if (networkAllowed) MikaTheme.colors.warn else MikaTheme.colors.ink3)
        // Nothing else here reacts to isolationIssue, so when it is false this note is the only
        // difference.
        if (isolationIssue) {
            Note(SandboxCopy.ISOLATION_UNAVAILABLE, MikaTheme.colors.bad)
        }
        // The reset row is not clickable while the sandbox is installing.
        ListRow(
            icon = MikaIcons.close,
            title = tr(R.string.sandbox_reset),
            subtitle = SandboxCopy.resetSubtitle(status),
            tint = MikaTheme.colors.bad,
            tone = TileTone.Bad,
            onClick = if (status is SandboxStatus.Installing) null else { { confirming.value = true } },
        )
    }
}
