/*
 * Shows a red clear-all link only when routes exist. A tap just sets the shared confirmClear flag,
 * leaving the confirmation and the deletion to the code that reads it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
internal fun RowScope.RoutesScreenClearContent(
    count: Int?,
    confirmClear: MutableState<Boolean>,
) {
    // A null count, meaning not yet loaded, is treated as 0, so the link stays hidden; for
    // example, a count of 3 shows it.
    if ((count ?: 0) > 0) Text(
        stringResource(R.string.routes_clear_all),
        color = MikaTheme.colors.bad,
        style = MikaType.value,
        modifier = Modifier
            .clickable { confirmClear.value = true }
            .padding(4.dp),
    )
}
