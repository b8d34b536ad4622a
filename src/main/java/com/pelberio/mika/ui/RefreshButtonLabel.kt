/*
 * Shows the refreshing string while busy is true and the refresh string otherwise. Because
 * busy.value is read during composition, a change to it recomposes the label.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R

private class RefreshButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(stringResource(if (busy.value) R.string.appaccess_refreshing else R.string.appaccess_refresh))
    }
}
