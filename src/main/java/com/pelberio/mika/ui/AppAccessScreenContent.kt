/*
 * Renders the app access page from state the caller owns. It shows intro text and any current
 * failure, then one of two layouts: a data-reset fallback when access is unavailable, or a search
 * field, refresh, recommended and allow-all actions followed by per-category app groups. Refresh
 * either raises the confirmation flag or launches refreshAppAccess on the given scope, which
 * reports busy, failure and the app list back through the same MutableState objects. Setting
 * changes go through save with a callback that writes any failure into failure.value. Grouping
 * rereads apps, classifications and search on each recomposition, so changing any of them regroups
 * the list.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.access.AppCategory
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Page body of the app access screen, shown inside its PageScaffold.
@Composable
internal fun ColumnScope.AppAccessScreenContent(
        failure: MutableState<Failure?>,
        search: MutableState<String>,
        busy: MutableState<Boolean>,
        apps: MutableState<List<Pair<String, String>>>,
        appState: State<AppAccessState>,
        confirmingClassify: MutableState<Boolean>,
        recommending: MutableState<Boolean>,
        editing: MutableState<String?>,
        store: AppAccessStore,
        language: String,
        scope: CoroutineScope,
        app: MikaApp,
        classifyApps: Boolean,
        recommended: List<Pair<String, String>>,
) {
        Text(stringResource(R.string.appaccess_intro))
        Text(stringResource(R.string.appaccess_privacy))
        failure.value?.let { f ->
                val base = stringResource(f.message)
                // Detail is appended only when it is non-blank, so base "Load failed" with detail
                // "timeout" shows "Load failed — timeout", while a null or blank detail shows the
                // base text alone.
                Text(
                        f.detail?.takeIf { it.isNotBlank() }?.let { "$base — $it" } ?: base,
                        color = MaterialTheme.colorScheme.error,
                )
        }
        // When access is unavailable, the reset button is the only action offered.
        if (!appState.value.available) {
                Text(stringResource(R.string.appaccess_unavailable))
                TextButton(
                        onClick = {
                                save({ failure.value = it }) {
                                        store.reset()
                                }
                        }
                ) { Text(stringResource(R.string.appaccess_clear_data)) }
                // Returning here skips the search field, the action buttons and the groups for as
                // long as access is unavailable.
                return
        }
        OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                label = { Text(stringResource(R.string.appaccess_search)) },
                singleLine = true,
        )
        TextButton(
                enabled = !busy.value,
                onClick = {
                        if (!busy.value) {
                                val unclassified =
                                        apps.value.filter {
                                                // An app counts as unclassified when its package
                                                // name has no entry in the classifications map.
                                                appState.value.classifications[it.first] == null
                                        }
                                // Classifying new apps needs confirmation first.
                                if (classifyApps && unclassified.isNotEmpty()) {
                                        // This only opens the confirmation; no refresh is started
                                        // on this path.
                                        confirmingClassify.value = true
                                } else
                                        scope.launch {
                                                refreshAppAccess(
                                                        classifyApps,
                                                        store,
                                                        app,
                                                        language,
                                                        busy,
                                                        failure,
                                                        apps
                                                )
                                        }
                        }
                },
        ) {
                // While busy, a small spinner sits beside the label and the button is disabled.
                val refreshing = busy.value
                if (refreshing)
                        CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                        )
                Text(stringResource(R.string.appaccess_refresh))
        }
        TextButton(onClick = { recommending.value = true }) {
                // The number of recommended entries is passed as the format argument of the label.
                Text(stringResource(R.string.appaccess_show_recommended, recommended.size))
        }
        TextButton(
                onClick = {
                        save({ failure.value = it }) {
                                // Any failure from allowAll reaches failure.value through the
                                // callback given to save.
                                store.allowAll()
                        }
                }
        ) { Text(stringResource(R.string.appaccess_allow_all)) }

        // Groups appear in the declaration order of AppCategory.
        for (category in AppCategory.entries) {
                // An app with no classification falls into Unknown. An empty search keeps every
                // app, because contains("") is true. A search for "cam" matches a package or name
                // containing "Cam" in any case.
                val group =
                        apps.value.filter { (pkg, name) ->
                                val c =
                                        appState.value.classifications[pkg]?.category
                                                ?: AppCategory.Unknown
                                c == category &&
                                        (pkg.contains(search.value, ignoreCase = true) ||
                                                name.contains(
                                                        search.value,
                                                        ignoreCase = true
                                                ))
                        }
                // A category with no matching apps gets neither a label nor a card.
                if (group.isEmpty()) continue
                // The count is taken after the search filter, so it shrinks as the search narrows.
                GroupLabel("${title(category)} · ${group.size}")
                // The risk note is shown only for the Game and Social groups.
                if (category == AppCategory.Game || category == AppCategory.Social)
                        Text(stringResource(R.string.appaccess_risk_note))
                // AppRows returns a function that is called here with the card's receiver.
                GroupCard { AppRows(group, store, appState, editing, failure)(this) }
        }
}
