/*
 * Shows the plain recommend string when the list is empty. Otherwise it shows the count string
 * formatted with the list size, so three pairs pass 3.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R

private class RecommendedLabel(private val recommended: List<Pair<String, String>>) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(if (recommended.isEmpty()) stringResource(R.string.appaccess_recommend) else stringResource(R.string.appaccess_recommend_count, recommended.size))
    }
}
