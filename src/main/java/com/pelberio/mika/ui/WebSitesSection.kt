/*
 * Renders the web-logins settings group: one row per remembered site, showing whether the user
 * signed in, whether the site is challenged and the last visit day, then a row that signs out of
 * every site. Three local state values drive the dialogs. Tapping a site opens its detail dialog,
 * the last row opens a confirmation, and the result of either action is shown in a notice dialog
 * until it is dismissed. The actual sign-outs are left to callbacks on WebSitesState; this code
 * only calls them and then updates its own dialog state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

import java.text.SimpleDateFormat
import java.util.Date

/**
 * A getter rather than a stored value, so each read calls tr again and the text is resolved when
 * it is read.
 */
internal val WEB_LOGOUT_PARTIAL: String
    get() = tr(R.string.web_logout_partial)

internal val WEB_CHALLENGED_NOTE: String
    get() = tr(R.string.web_challenged_note)

internal val WEB_DATA_NOTE: String
    get() = tr(R.string.web_data_note)

@Composable
internal fun WebSitesSection(state: WebSitesState, showGroupLabel: Boolean = true) {
    // The site whose detail dialog is open; null means no dialog is open.
    var picked by remember { mutableStateOf<SiteEntry?>(null) }
    var confirmAll by remember { mutableStateOf(false) }
    // The result message from the last action; while it is non-null, the notice dialog is shown.
    var notice by remember { mutableStateOf<String?>(null) }
    if (showGroupLabel) GroupLabel(tr(R.string.settings_web_logins))
    GroupCard {
        // With no sites, a placeholder row takes the first position, and the sign-out-all row is
        // still shown below it.
        if (state.sites.isEmpty()) {
            ListRow(
                icon = MikaIcons.globe,
                title = tr(R.string.web_none),
                subtitle = tr(R.string.web_none_sub),
                first = true,
            )
        }
        // One timestamp is read per composition, so every row judges challenged against the same
        // instant.
        val now = System.currentTimeMillis()
        // Only the parts that apply go into the subtitle. For example, a site the user signed in
        // to that is not challenged gives "signed in by you · last visit <day>". Only index 0 is
        // marked first.
        state.sites.forEachIndexed { i, site ->
            val sub = listOfNotNull(
                tr(R.string.web_signed_in_by_you).takeIf { site.loggedInByUser },
                tr(R.string.web_challenged).takeIf { site.challenged(now) },
                tr(R.string.web_last_visit, day(site.lastVisitMs)),
            ).joinToString(" · ")
            ListRow(
                icon = MikaIcons.globe,
                title = site.host,
                subtitle = sub,
                first = i == 0,
                onClick = { picked = site },
                trailing = { Icon(MikaIcons.chevronRight, contentDescription = null) },
            )
        }
        ListRow(
            icon = MikaIcons.close,
            title = tr(R.string.web_logout_all_title),
            tint = MikaTheme.colors.bad,
            tone = TileTone.Bad,
            onClick = { confirmAll = true },
        )
    }
    FooterNote(WEB_DATA_NOTE)

    picked?.let { site ->
        MikaDialog(
            onDismissRequest = { picked = null },
            title = { Text(site.host) },
            text = {
                val visits = if (site.loggedInByUser) tr(R.string.web_you_signed_in)
                             else tr(R.string.web_mika_visited)
                val text = if (site.challenged(System.currentTimeMillis()))
                    "$visits\n\n$WEB_CHALLENGED_NOTE" else visits
                Text(text)
            },
            confirmButton = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The Open button appears only when the state supplies onOpenLogin, and it
                    // closes the dialog before calling it.
                    state.onOpenLogin?.let { openLogin ->
                        TextButton(onClick = { picked = null; openLogin(site.host) }) { Text(tr(R.string.web_open)) }
                    }
                    // Computed once, so the button label and the notice chosen after the click
                    // agree. A challenged site gets the cleared message; otherwise the signed-out
                    // message includes the partial-logout text.
                    val challenged = site.challenged(System.currentTimeMillis())
                    // Clearing picked and then setting notice replaces the detail dialog with the
                    // notice.
                    TextButton(onClick = {
                        picked = null
                        state.onLogout(site.host)
                        notice = if (challenged) tr(R.string.web_cleared, site.host)
                                 else tr(R.string.web_signed_out, site.host, WEB_LOGOUT_PARTIAL)
                    }) {
                        Text(
                            if (challenged) tr(R.string.web_clear_site) else tr(R.string.web_sign_out_site),
                            color = MikaTheme.colors.bad,
                        )
                    }
                }
            },
            dismissButton = { TextButton(onClick = { picked = null }) { Text(tr(R.string.cancel)) } },
        )
    }

    if (confirmAll) {
        // Confirming closes this dialog, calls onLogoutAll and then shows the logged-out-all
        // notice.
        MikaDialog(
            onDismissRequest = { confirmAll = false },
            title = { Text(tr(R.string.web_logout_all_title)) },
            text = { Text(tr(R.string.web_logout_all_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmAll = false
                    state.onLogoutAll()
                    notice = tr(R.string.web_logged_out_all)
                }) { Text(tr(R.string.web_logout_all_title), color = MikaTheme.colors.bad) }
            },
            dismissButton = { TextButton(onClick = { confirmAll = false }) { Text(tr(R.string.cancel)) } },
        )
    }

    // Dismissing the notice sets it back to null, which removes the dialog.
    notice?.let { MikaNoticeDialog(it, { notice = null }) }
}

/**
 * A new formatter is built on each call from the localized pattern and uiLocale. The epoch
 * milliseconds are formatted in the default time zone.
 */
private fun day(ms: Long): String =
    SimpleDateFormat(tr(R.string.date_pattern_md_compact), uiLocale()).format(Date(ms))
