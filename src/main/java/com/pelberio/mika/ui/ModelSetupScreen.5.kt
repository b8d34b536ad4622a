package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onPick: (ModelRole) -> Unit,
    onReasoning: (ModelRole, String) -> Unit,
    onSpeech: (() -> Unit)?,
    onContext: ((String, ModelContextSettings) -> Boolean)? = null,
) {
    GroupLabel(ModelsCopy.ROLES)
    GroupCard {
        ModelRole.entries.forEachIndexed { index, role ->
            val sameAsMain = ui.roles[role] is RoleChoice.SameAsMain
            RoleCard(
                icon = ModelsCopy.roleIcon(role),
                label = ModelsCopy.roleLabel(role),
                detail = ModelsCopy.roleLine(ui, role),
                isMain = index == 0,
                testTag = "role-${role.name.lowercase()}",
                onClick = { onPick(role) },
            )
            // A role that follows the main model gets only the reasoning control, with no divider
            // row and no context control.
            if (sameAsMain) {
                ReasoningControl(ui, role, onReasoning = { onReasoning(role, it) })
            } else {
                val canReason = hasReasoningAction(ui, role)
                val canContext = onContext != null && hasModelContextControl(ui, role)
                // With neither control available, no extra row or hairline is drawn under the
                // card.
                if (canReason || canContext) {
                    Column(Modifier.padding(start = 70.dp, end = 16.dp)) {
                        Hairline(0.dp)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (canReason) {
                                ReasoningControl(ui, role, modifier = Modifier.weight(1f), onReasoning = { onReasoning(role, it) })
                            }
                            // The thin divider appears only when both controls share the row; each
                            // takes weight 1f, so they split it evenly.
                            if (canReason && canContext) {
                                Box(
                                    modifier = Modifier
                                        .width(0.5.dp)
                                        .height(14.dp)
                                        .background(MikaTheme.colors.hair),
                                )
                            }
                            // canContext already implies a non-null onContext, but Kotlin cannot
                            // smart-cast through that Boolean, so the check is repeated to pass a
                            // non-null callback.
                            if (onContext != null && canContext) {
                                ModelContextControl(ui, role, onContext, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // The speech card is shown only when a handler is given, always after all model roles.
        onSpeech?.let {
            RoleCard(
                icon = ModelsCopy.SPEECH_ICON,
                label = ModelsCopy.SPEECH_LABEL,
                detail = ModelsCopy.speechLine(ui),
                testTag = "role-speech",
                onClick = it,
            )
        }
    }
}

/**
 * Context settings need an explicitly chosen model with a resolved config; SameAsMain and unset
 * roles return false.
 */
private fun hasModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
): Boolean = ui.roles[role] is RoleChoice.Model && ui.configFor(role) != null
