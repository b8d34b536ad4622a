package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Bottom sheet that assigns one model of a provider to a role.
@Composable
private fun UseAsSheet(
    ui: ModelSetupUi,
    provider: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The sheet opens fully expanded, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("use-as"),
        ) {
            // Long model ids are cut to two lines with an ellipsis.
            Text(
                model,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = modelIdStyle,
                color = colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(provider)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                style = MikaType.caption,
                color = colors.ink3,
            )
            // There is one row per role, in enum order; isFirst marks only the first row.
            ModelRole.entries.forEachIndexed { index, role ->
                val picked = ui.picked(role, provider.id, model)
                // A tap assigns the role first and then closes the sheet, so every choice ends the
                // sheet, including re-picking the role already in use.
                RadioRow(
                    label = ModelsCopy.roleName(role),
                    selected = picked,
                    onClick = {
                        onUse(role)
                        onDismiss()
                    },
                    detail = if (picked) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role),
                    first = index == 0,
                )
            }
            // The image toggle is shown only when the model id matches one of the provider's
            // options; with no match the row is left out.
            ui.options(provider).firstOrNull { it.id == model }?.let { option ->
                val visionRole = ModelRole.Vision in ui.rolesOf(provider.id, model)
                // Whether the model sees images depends on its detected vision capability, the
                // user's override, and whether it is assigned to the Vision role.
                val seen = ModelOptions.seesImages(option.capabilities.vision, option.visionByUser, visionRole)
                ListRow(
                    null,
                    title = ModelsCopy.SEES_IMAGES,
                    subtitle = ModelsCopy.seesNote(option, visionRole),
                    trailing = { SeesImagesToggle(on = seen, onToggle = onVision) },
                )
            }
            // Cancel only dismisses and changes no assignment.
            ListRow(
                null,
                title = ModelSetupCopy.CANCEL,
                titleColor = colors.ink2,
                onClick = onDismiss,
            )
        }
    }
}
