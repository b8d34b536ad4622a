/*
 * Renders the opt-in recovery settings group in two layers: a self-contained entry point and a
 * stateless section. The entry point collects consent, shell status, failure and restore flows
 * from the phone services and derives per-capability note text through RecoveryCopy. The section
 * receives only plain values and a toggle callback, and draws one row per capability. A toggle
 * marks its capability busy and launches the permission change on the pairing scope. When that
 * change finishes, its outcome text replaces the pending note for that capability, and clearing
 * busy re-enables every switch.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.launch

/**
 * The four opt-in recovery switches.
 */
/** Self-sufficient: resolves the services itself. */
@Composable
fun RecoverySwitches() {
    val context = LocalContext.current
    // Remembered so that the services lookup runs once while this composable stays in the
    // composition, not on every recomposition.
    val services = remember { PhoneServices.of(context) }
    val settings = services.recoverySettings
    val consent by settings.consent.collectAsState()
    val shellStatus by services.shellControl.status.collectAsState()
    val autoFailed by services.recovery.permissions.autoFailed.collectAsState()
    val lastRestore by settings.lastRestore.collectAsState()
    val accessibilityEvent by services.recovery.accessibilityRepair.last.collectAsState()
    val blocked by services.shellManager.wirelessAutoOn.blocked.collectAsState()

    /** The capability currently being toggled; all switches are disabled while it is set. */
    var busy by remember { mutableStateOf<RecoveryCapability?>(null) }
    /** Message from the last toggle, shown under its capability. */
    var result by remember { mutableStateOf<Pair<RecoveryCapability, String>?>(null) }

    // A message from the last toggle of a capability wins over the pending note from RecoveryCopy.
    // Capabilities with neither are dropped by mapNotNull, so only rows that need an error line
    // get a key. The shell counts as available when its status is Running or shellControl reports
    // paired. For example, if result is (Accessibility, "x"), Accessibility maps to "x" whatever
    // the pending note would be.
    val notes = RecoveryCapability.entries.mapNotNull { c ->
        val explicit = result?.takeIf { it.first == c }?.second
        (explicit ?: RecoveryCopy.pending(
            c,
            consent,
            shellStatus == BuiltinShellStatus.Running || services.shellControl.paired,
            autoFailed,
            services.shellControl.restart,
        ))?.let { c to it }
    }.toMap()

    val restartNotice = RecoveryCopy.restarted(accessibilityEvent)
    val autoWirelessNotice = RecoveryCopy.autoOnBlocked(blocked)

    // Keyed on services so the section receives the same lambda across recompositions, which keeps
    // each switch's remembered handler stable. Busy is set before the launch so all switches
    // disable at once, and result is cleared so a stale message disappears. If the outcome yields
    // no text, result stays null after the change completes.
    val onToggle = remember(services) {
        { capability: RecoveryCapability, value: Boolean ->
            busy = capability
            result = null
            services.pairing.scope.launch {
                val outcome = services.recovery.permissions.set(capability, value)
                result = RecoveryCopy.result(outcome)?.let { capability to it }
                busy = null
            }
            // Without this line, the lambda would return the launched Job, and it would not match
            // the Unit-returning onToggle parameter.
            Unit
        }
    }

    RecoverySection(
        consent = consent,
        busy = busy,
        notes = notes,
        lastRestore = lastRestore,
        onToggle = onToggle,
        restartNote = restartNotice,
        autoOnNote = autoWirelessNotice,
    )
}

@Composable
fun RecoverySection(
    consent: RecoveryConsent,
    busy: RecoveryCapability?,
    /** Per-capability error notes. */
    notes: Map<RecoveryCapability, String>,
    lastRestore: RestoreOutcome?,
    onToggle: (RecoveryCapability, Boolean) -> Unit,
    /** Shown under the accessibility switch when set. */
    restartNote: String? = null,
    /** Shown under the auto wireless debugging switch when it is wanted and this is set. */
    autoOnNote: String? = null,
) {
    GroupCard {
        // Only the busy capability swaps its subtitle for the working text. The first-row flag is
        // true only for index 0.
        RecoveryCapability.entries.forEachIndexed { index, capability ->
            val c = RecoveryCopy.switch(capability)
            ListRow(
                icon = iconOf(capability),
                title = c.title,
                subtitle = if (busy == capability) RecoveryCopy.WORKING else c.subtitle,
                first = index == 0,
                trailing = {
                    MikaSwitch(
                        checked = consent.wants(capability),
                        onCheckedChange = remember(onToggle, capability) {
                            { value: Boolean -> onToggle(capability, value) }
                        },
                        // While one toggle is running, the others stay disabled.
                        enabled = busy == null,
                        modifier = Modifier.testTag("recovery-${capability.name}"),
                    )
                },
            )
            // Under each row the lines appear in a fixed order: the explanation first, then any
            // error note, then the notes specific to that capability.
            Note(c.explain, MikaTheme.colors.ink3)
            notes[capability]?.let { Note(it, MikaTheme.colors.bad) }
            if (capability == RecoveryCapability.Accessibility) {
                restartNote?.let { Note(it, MikaTheme.colors.ink3) }
            }
            // The restore summary depends on consent being applied, not merely wanted, whereas the
            // switch's checked state and the auto wireless note use wants.
            if (capability == RecoveryCapability.RestoreAfterReboot && consent.isApplied(capability)) {
                RecoveryCopy.lastRestore(lastRestore)?.let { Note(it, MikaTheme.colors.warn) }
            }
            if (capability == RecoveryCapability.AutoWirelessDebugging &&
                consent.wants(capability) && autoOnNote != null
            ) {
                Note(autoOnNote, MikaTheme.colors.warn)
            }
        }
    }
}

/**
 * This when has no else branch, so adding a RecoveryCapability entry stops compilation until it is
 * given an icon here.
 */
private fun iconOf(capability: RecoveryCapability): ImageVector = when (capability) {
    RecoveryCapability.Accessibility -> MikaIcons.hand
    RecoveryCapability.BatteryWhitelist -> MikaIcons.sun
    RecoveryCapability.RestoreAfterReboot -> MikaIcons.wrench
    RecoveryCapability.AutoWirelessDebugging -> MikaIcons.refresh
}

/**
 * A full-width hint line under a row, indented 60dp at the start.
 */
@Composable
private fun Note(text: String, color: Color) {
    Text(
        text = text,
        style = MikaType.hint,
        color = color,
        modifier = Modifier.fillMaxWidth()
            .padding(start = 60.dp, end = 16.dp, bottom = 10.dp),
    )
}
