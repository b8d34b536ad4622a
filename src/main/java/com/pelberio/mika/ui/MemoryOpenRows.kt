/*
 * Draws the saved-data rows from two optional counts: a null count leaves its row out, and each
 * row that is shown opens its own screen when clicked.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun savedDataCard(webSitesCount: Int?, routes: Int?, onOpenWebSites: () -> Unit, onOpenRoutes: () -> Unit) {
    // Only the first row actually shown is marked as first.
    var first = true
    webSitesCount?.let { n -> ListRow(icon = MikaIcons.globe, title = stringResource(com.pelberio.mika.R.string.settings_web_logins), first = first, onClick = onOpenWebSites) { MemoryWebSitesRowMA(n) }; first = false }
    // Example: with webSitesCount null and routes 3, only this row is drawn, with first = true;
    // with both counts null, nothing is drawn.
    routes?.let { n -> ListRow(icon = MikaIcons.route, title = stringResource(com.pelberio.mika.R.string.settings_routes), first = first, onClick = onOpenRoutes) { MemoryRoutesRowMA(n) }; first = false }
}
