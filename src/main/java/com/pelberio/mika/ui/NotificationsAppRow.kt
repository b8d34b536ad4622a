/*
 * Shows the app-level notification status as one row. When notifications are allowed, it has a
 * neutral tone and an Allowed value. When blocked, it shows a link-styled action and a tap that
 * sends Fix.AllowNotifications to onFix.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Subtitle, tone, click handler and trailing value all branch on overview.appAllowed alone.
 * remember runs only in the blocked branch. So its cached lambda is dropped once notifications are
 * allowed and rebuilt if they are blocked again. A new onFix also replaces it.
 */
@Composable
internal fun NotificationsAppRow(
    overview: NotificationOverview,
    onFix: (Fix) -> Unit,
) {
    // Blocked app-level notifications get the bad tone.
    ListRow(
        icon = MikaIcons.bell,
        title = stringResource(R.string.settings_notif_master),
        subtitle = if (overview.appAllowed) StatusCopy.NOTIF_APP_SUBTITLE_ON else StatusCopy.NOTIF_APP_SUBTITLE_OFF,
        first = true,
        tone = if (overview.appAllowed) TileTone.Neutral else TileTone.Bad,
        // Only tappable when blocked.
        onClick = if (!overview.appAllowed) remember(onFix) { { onFix(Fix.AllowNotifications) } } else null,
        trailing = {
            if (overview.appAllowed) RowValue(stringResource(R.string.settings_allowed), ValueTone.Ok)
            else RowValue(StatusCopy.HEADS_UP_ACTION, ValueTone.Link)
        },
    )
}
