/*
 * Lays out three notification channel rows in a fixed order: attention, then result, then
 * progress. Each row pairs its channel and timing copy with that channel's state from the
 * overview, and with the Fix that is handed to onFix when the row is chosen.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.settings.NotificationOverview

internal class NotificationsChannelsContent(
    private val overview: NotificationOverview,
    private val onFix: (Fix) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the attention row passes the extra true argument.
        ChannelRowItem(
            StatusCopy.ATTENTION_CHANNEL, StatusCopy.NOTIF_ATTENTION_WHEN,
            overview.attention, Fix.OpenAttentionChannel, onFix,
            true,
        )
        ChannelRowItem(
            StatusCopy.RESULT_CHANNEL, StatusCopy.NOTIF_RESULT_WHEN,
            overview.result, Fix.OpenResultChannel, onFix,
        )
        ChannelRowItem(
            StatusCopy.PROGRESS_CHANNEL, StatusCopy.NOTIF_PROGRESS_WHEN,
            overview.progress, Fix.OpenProgressChannel, onFix,
        )
    }
}
