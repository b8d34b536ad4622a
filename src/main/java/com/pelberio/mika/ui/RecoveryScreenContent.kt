/*
 * Renders one tappable row in the recovery group. Tapping it only calls the caller's
 * onOpenSelfCheck, so where the self-check lives is decided outside this code.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** The recovery group's row that opens the self-check. */
@Composable
internal fun ColumnScope.RecoveryScreenContent(
    onOpenSelfCheck: () -> Unit,
) {
    // AppRelease is passed as ListRow's final lambda argument, separate from the title and
    // subtitle strings.
    ListRow(
        icon = MikaIcons.bug,
        title = stringResource(R.string.selfcheck_title),
        subtitle = stringResource(R.string.selfcheck_row_sub),
        showChevron = true,
        onClick = onOpenSelfCheck,
    ) { AppRelease() }
}
