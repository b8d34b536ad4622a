/*
 * Shows a button that opens a dialog for choosing one model role's reasoning level.
 * ReasoningControl finds the role's config, the provider and the model, then gets the level list
 * from ReasoningOptions.of. It hides itself when there is nothing to show, shows a note for roles
 * set to SameAsMain, and otherwise shows a ModelOptionButton that opens a MikaDialog of chips.
 * hasReasoningAction applies the same checks in a different order and returns them as a Boolean.
 * reasoningLabel turns stored level strings into display text for both the button title and the
 * chips.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ReasoningOptions
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * 单个模型角色的推理档位值选项。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReasoningControl(
  ui: ModelSetupUi,
  role: ModelRole,
  modifier: Modifier = Modifier,
  onSelect: (String?) -> Unit,
) {
  // With no config for the role, nothing is rendered at all.
  val config = ui.configFor(role) ?: return
  val provider = ui.providerOf(config)
  // Null when the provider is missing or has no model with the config's id; ReasoningOptions.of
  // then receives a null model.
  val model = provider?.models?.firstOrNull { it.id == config.model }
  val options = ReasoningOptions.of(config, model) ?: return
  // A null value here stands for the default level and is shown with the default label.
  val selected = ui.roles.reasoningEffort(role)
  // 没有可选档位、也没有已保存档位时，不展示控件。
  if (options.levels.isEmpty() && selected == null) return
  // This check runs after the empty check, so a SameAsMain role with no levels and no saved value
  // shows nothing instead of the inherit note.
  if (ui.roles.get(role) == RoleChoice.SameAsMain) {
    FooterNote(stringResource(R.string.model_reasoning_inherit), modifier)
    return
  }
  // Keyed on role, provider id and model, so changing any of them resets the dialog to closed.
  var open by remember(role, config.providerId, config.model) { mutableStateOf(false) }
  val title =
    stringResource(R.string.model_reasoning_title, reasoningLabel(selected))
  ModelOptionButton(
    text = title,
    tag = "reasoning-${role.name.lowercase()}",
    modifier = modifier,
    onClick = { open = true },
  )
  if (!open) return
  MikaDialog(
    onDismissRequest = { open = false },
    title = {
      Text(stringResource(R.string.model_reasoning_title, ModelsCopy.roleName(role)))
    },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Text(stringResource(R.string.model_reasoning_note))
        if (!options.fromProvider) {
          Text(stringResource(R.string.model_reasoning_unknown))
        }
        // Example: saved "high" with levels ["low", "medium"] shows this warning, and no chip is
        // highlighted because "high" has no chip.
        if (selected != null && selected !in options.levels) {
          Text(stringResource(R.string.model_reasoning_unavailable))
        }
        // null 表示默认档位。
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          (listOf<String?>(null) + options.levels).forEach { level ->
            SelectChip(
              reasoningLabel(level),
              selected == level,
              {
                // The choice goes out first, then the dialog closes; the new value only appears in
                // the chips once the caller passes an updated ui back in.
                onSelect(level)
                open = false
              },
              Modifier.testTag("reasoning-option-${level ?: "default"}"),
            )
          }
        }
      }
    },
    confirmButton = {
      TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) }
    },
  )
}

@Composable
fun ModelOptionButton(
  text: String,
  tag: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  // Padding comes after clickable, so the padded area is still part of the touch target.
  Row(
    modifier
      .height(44.dp)
      .clickable(onClick = onClick)
      .testTag(tag)
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center,
  ) {
    // The weight gives the text all width left over after the chevron, so a long title is cut to
    // one line with an ellipsis and the chevron keeps its place.
    Text(
      text,
      Modifier.weight(1f),
      style = MikaType.hint,
      color = MikaTheme.colors.ink2,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      textAlign = TextAlign.Center,
    )
    RowChevron()
  }
}

/**
 * Returns false for SameAsMain before anything else, even though ReasoningControl shows the
 * inherit note for such a role when it has levels or a saved value.
 */
fun hasReasoningAction(ui: ModelSetupUi, role: ModelRole): Boolean {
  if (ui.roles.get(role) == RoleChoice.SameAsMain) return false
  val config = ui.configFor(role) ?: return false
  val provider = ui.providerOf(config)
  val model = provider?.models?.firstOrNull { it.id == config.model }
  val options = ReasoningOptions.of(config, model) ?: return false
  // 有可选档位或已保存档位时才显示控件。
  return options.levels.isNotEmpty() || ui.roles.reasoningEffort(role) != null
}

@Composable
private fun reasoningLabel(value: String?): String =
  when (value) {
    // Only the listed strings are translated. Any other value, such as a level from a provider's
    // own list, is shown as it is stored.
    null -> stringResource(R.string.model_reasoning_default)
    "none" -> stringResource(R.string.model_reasoning_none)
    "minimal" -> stringResource(R.string.model_reasoning_minimal)
    "low" -> stringResource(R.string.model_reasoning_low)
    "medium" -> stringResource(R.string.model_reasoning_medium)
    "high" -> stringResource(R.string.model_reasoning_high)
    "xhigh" -> stringResource(R.string.model_reasoning_xhigh)
    "max" -> stringResource(R.string.model_reasoning_max)
    // 未知档位值原样显示。
    else -> value
  }
