/*
 * Shows the text that title gives for the held category inside a row. The scope parameter is not
 * used.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.access.AppCategory

private class CategoryTitle(private val category: AppCategory) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(title(category))
    }
}
