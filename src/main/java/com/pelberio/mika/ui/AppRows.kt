/*
 * Renders one list row per package and label pair, reading block status, classifications and share
 * grants from the observed state and writing changes through the store. Tapping a row puts its
 * package into editing. The switch and the revoke button both go through save, whose error
 * callback writes into failure.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.ui.components.ListRow

internal class AppRows(private val rows: List<Pair<String, String>>, private val store: AppAccessStore, private val state: State<AppAccessState>, private val editing: MutableState<String?>, private val failure: MutableState<Failure?>) {
    @Composable operator fun invoke(scope: ColumnScope) {
        rows.forEachIndexed { index, (pkg, appLabel) ->
            val c = state.value.classifications[pkg]
            // Manual classifications show a fixed label; otherwise the non-blank reason, if any.
            val sum = if (c == null) null else if (c.manual) stringResource(R.string.appaccess_category_manual) else c.reason.ifBlank { null }
            ListRow(title = appLabel, subtitle = pkg, first = index == 0, onClick = { editing.value = pkg }, meta = sum) {
                Text(stringResource(if (pkg in state.value.blocked) R.string.appaccess_blocked else R.string.appaccess_allowed))
                // The switch shows "allowed", so turning it on (it = true) calls setBlocked(pkg,
                // false), and turning it off blocks the package.
                Switch(checked = pkg !in state.value.blocked, onCheckedChange = { save({ failure.value = it }) { store.setBlocked(pkg, !it) } })
            }
            // The revoke button appears only while the package is in shareAllowed, and it calls
            // setShareAllowed(pkg, false).
            if (pkg in state.value.shareAllowed) {
                TextButton(onClick = { save({ failure.value = it }) { store.setShareAllowed(pkg, false) } }) { Text(stringResource(R.string.appaccess_revoke_share, appLabel)) }
            }
        }
    }
}
