package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaSpacing
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaTypeRole

// MARK: - 全部模型

@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val provider = p
    val colors = MikaTheme.colors
    var query by rememberSaveable { mutableStateOf("") }
    // Unlike the query, the selection uses plain remember, so an open sheet is not restored after
    // the activity is recreated.
    var selectedOption by remember { mutableStateOf<ModelOption?>(null) }

    val listing = ui.listing[provider.id]
    val options = ui.sortedOptions(provider)
    // Trimming makes a whitespace-only query act as empty and keep every model.
    val normalizedQuery = query.trim()
    // Keep every model whose id contains the query, ignoring case; an empty query keeps all.
    val filtered = options.filter { normalizedQuery.isEmpty() || it.id.contains(normalizedQuery, ignoreCase = true) }
    PageBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = MikaSpacing.pageHorizontal)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(MikaSpacing.sectionGap),
        ) {
            Spacer(Modifier.height(4.dp))

            // Generator-style labeled text field.
            FormTextField(query, { query = it },
                stringResource(R.string.model_search),
                stringResource(R.string.all_models_search_placeholder))

            // Order matters: a fetch in progress shows the spinner even when a model list is
            // already present. An empty listing shows the fetch prompt, and only a non-empty
            // listing with no hits reports "no matching".
            when {
                listing?.loading == true -> Box(Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 2.dp, color = colors.accent)
                }
                // A provider with no listing entry yet gives null here, so it also gets the fetch
                // prompt.
                listing?.models.isNullOrEmpty() -> EmptyState(stringResource(R.string.models_empty_fetch_prompt), stringResource(R.string.models_load))
                filtered.isEmpty() -> EmptyState(stringResource(R.string.no_matching_models), null)
                else -> MikaSection {
                    // Index and size come from the filtered list, so corner rounding and dividers
                    // follow the visible rows, not all options.
                    filtered.forEachIndexed { i, option ->
                        MikaPressureCard(
                            shape = rowShape(index = i, count = filtered.size),
                            onClick = { selectedOption = option },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = MikaSpacing.cardPadding, vertical = 13.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The weight lets a long id ellipsize while the badge icons keep
                                // their space.
                                Text(option.id,
                                    style = MikaTypeRole.ListTitle.spec(),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)

                                if (ui.hasVision(option.id)) {
                                    Icon(Icons.Default.RemoveRedEye, null, Modifier.padding(start = 4.dp).size(15.dp), tint = colors.accent)
                                }

                                if (option.isThinkingModel) {
                                    Icon(Icons.Default.Psychology, null, Modifier.padding(start = 4.dp).size(15.dp), tint = colors.accent)
                                }
                            }
                        }
                        // Dividers go only between rows, never after the last one.
                        if (i < filtered.lastIndex) HorizontalDivider(Modifier.padding(horizontal = MikaSpacing.cardPadding), color = colors.hair)
                    }
                }
            }
        }
    }
    // The sheet stays open until onDismiss clears the selection.
    selectedOption?.let { option ->
        UseAsSheet(
            ui = ui, provider = provider, modelId = option.id,
            onUse = { role -> actions.use(role, option.id) },
            onToggleVision = { actions.setVision(option.id, it) },
            onDismiss = { selectedOption = null },
        )
    }
}

/**
 * Only the first row rounds its top corners and only the last row rounds its bottom ones. With
 * count 3, index 0 is rounded on top, index 1 is square and index 2 is rounded at the bottom. With
 * count 1, all four corners are rounded.
 */
private fun rowShape(index: Int, count: Int): RoundedCornerShape {
    val radius = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (index == 0) radius else 0.dp,
        topEnd = if (index == 0) radius else 0.dp,
        bottomStart = if (index == count - 1) radius else 0.dp,
        bottomEnd = if (index == count - 1) radius else 0.dp,
    )
}
