/*
 * Shows the note under the full model list, telling an empty search result apart from the usual
 * count note.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.FooterNote

@Composable
internal fun AllModelsFooter(
    query: String,
    shown: List<ModelOption>,
    all: List<ModelOption>,
) {
    val q = query
    FooterNote(
        text = if (q.isNotEmpty() && shown.isEmpty()) {
            ModelsCopy.NO_MATCH
        } else {
            ModelsCopy.allModelsNote(all.size)
        },
        modifier = Modifier.padding(top = 10.dp),
    )
}
