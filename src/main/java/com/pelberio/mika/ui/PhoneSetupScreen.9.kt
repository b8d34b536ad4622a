/*
 * Draws parts of the phone setup screen: a numbered notification guide, a status row for the
 * notification lane, and a fixed-height labelled box around other content. The status row turns
 * the listener problem flag, the recovery state, the peer status string and the semantic theme
 * flag into an accent colour, an icon and two lines of text. Each composable reads
 * `MikaTheme.colors` on its own and keeps no state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Notification guide section: a column of numbered steps, each with an icon and its text.
@Composable
private fun NotifyGuide() {
    val colors = MikaTheme.colors
    Column(
        modifier =
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(colors.accentSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .testTag("setup-pairing-guide"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each guide line gets a step badge showing `index + 1`, so the first line shows 1.
        PhoneSetupCopy.NOTIFY_GUIDE.forEachIndexed { index, line ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier.size(22.dp).background(colors.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text("${index + 1}", color = colors.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                // The icon comes from a three-item list picked by the same index, so
                // `NOTIFY_GUIDE` must not have more than three lines, or this lookup throws.
                Icon(listOf(MikaIcons.phone, MikaIcons.bell, MikaIcons.key)[index], contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
                // `weight(1f)` gives the text the width left after the badge and icon, so long
                // lines wrap.
                Text(line, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            }
        }
    }
}

@Composable
private fun NotificationLaneStatus(
    listenerProblem: Boolean,
    listenerRecovery: NotificationListenerRecoveryState,
    peerStatus: String?,
    semanticThemed: Boolean,
) {
    val colors = MikaTheme.colors
    // The status is matched against the wire string of the enum, not the enum itself.
    val connected = peerStatus == ConnectionStatus.Connected.wireValue
    // A repeated return counts only under the semantic theme.
    val repeated = semanticThemed && listenerRecovery.repeatedReturnNeedsConfirmation
    val active = !listenerProblem && connected && !repeated
    // A null status counts as reconnecting, the same as Connecting.
    val reconnecting = !listenerProblem && (peerStatus == ConnectionStatus.Connecting.wireValue || peerStatus == null)
    // Branch order matters: `repeated` is checked before `listenerProblem`, so when both are true
    // the row is peach, while `primary` below still shows the access-required text.
    val accent =
        when {
            repeated -> colors.peach
            active && semanticThemed -> colors.sage
            active -> colors.lavender
            listenerProblem -> colors.bad
            reconnecting -> colors.accent
            else -> colors.bad
        }
    val primary =
        when {
            listenerProblem -> PhoneSetupCopy.NOTIFICATION_ACCESS_REQUIRED_STATUS
            repeated -> PhoneSetupCopy.NOTIFICATION_RECONNECTED_STATUS
            active -> PhoneSetupCopy.NOTIFICATION_ACTIVE_STATUS
            // A non-blank status string is shown as it is, and a null or blank one falls back to
            // the reconnecting text.
            reconnecting -> peerStatus?.takeIf(String::isNotBlank) ?: PhoneSetupCopy.NOTIFICATION_RECONNECTING_STATUS
            else -> PhoneSetupCopy.NOTIFICATION_DISCONNECTED_STATUS
        }
    val secondary =
        if (listenerProblem) {
            PhoneSetupCopy.NOTIFICATION_SORRY
        } else {
            // When recovery has a progress message, it is followed on a new line by the calm
            // prefix and suffix. Otherwise the semantic note is shown, or, without the semantic
            // theme, `primary` is repeated.
            PhoneSetupCopy.notificationProgress(listenerRecovery)?.let { message ->
                "$message\n${PhoneSetupCopy.NOTIFICATION_RECONNECTED_CALM_PREFIX} ${PhoneSetupCopy.NOTIFICATION_RECONNECTED_CALM_SUFFIX}"
            } ?: if (semanticThemed) PhoneSetupCopy.SEMANTIC_ONLY_NOTE else primary
        }
    Row(
        modifier =
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(accent.copy(alpha = 0.13f), RoundedCornerShape(12.dp))
                .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A repeated return is never `active`, so it gets the warning icon unless `reconnecting`
        // is also true.
        Icon(
            when {
                active -> MikaIcons.check
                reconnecting -> MikaIcons.bell
                else -> MikaIcons.warning
            },
            null,
            tint = accent,
            modifier = Modifier.size(20.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(primary, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(secondary, color = colors.ink, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

@Composable
private fun stated(height: Dp, mode: String, accessibility: String, content: @Composable () -> Unit) {
    // The box fills the width at the given height on the theme background and centres `content`.
    // Its content description joins `mode` and `accessibility` with " §§ ", so "a" and "b" become
    // "a §§ b".
    Box(Modifier.fillMaxWidth().height(height).background(MikaTheme.colors.bg).semantics {
        contentDescription = "$mode §§ $accessibility"
    }, contentAlignment = Alignment.Center) { content() }
}
