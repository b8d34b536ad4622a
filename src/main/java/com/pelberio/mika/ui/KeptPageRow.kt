/*
 * Turns a conversation exchange that kept a web page open into at most one lazy-list row.
 * KeptRow.of compares the exchange with the page held now and picks a live status card, a closing
 * note or no row at all. keptPageRow adds the chosen row to the list. KeptLine draws the live
 * card, refreshes its remaining time from a local clock and passes taps on its close button to
 * onClose.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay

/** Refresh interval for a kept page's displayed remaining time. */
private const val TICK_MS = 30_000L

/**
 * One shape is shared by clip, background and border so that all three follow the same rounded
 * outline.
 */
private val RowShape = RoundedCornerShape(14.dp)

/**
 * A kept-open page's row: a status card while the page is live, or a
 * closing note once it has been closed.
 */
fun LazyListScope.keptPageRow(
    index: Int,
    ex: Exchange,
    live: KeptPage?,
    onClose: () -> Unit,
) {
    // Both branches use the same key, "k" plus index, so a row that changes from Live to Closed
    // keeps its list identity; a null result adds no item.
    when (val row = KeptRow.of(ex, live)) {
        is KeptRow.Live -> item(key = "k$index") {
            KeptLine(row.page, onClose)
        }
        is KeptRow.Closed -> item(key = "k$index") {
            // The reason may be null, for example when the held page belongs to another run, and
            // it is passed to closedNote as it is.
            Text(
                text = KeptPageCopy.closedNote(row.reason),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 4.dp, bottom = 10.dp)
                    .testTag("kept-closed"),
                style = MikaType.hint,
                color = MikaTheme.colors.ink3,
            )
        }
        null -> Unit
    }
}

@Composable
fun KeptLine(page: KeptPage, onClose: () -> Unit) {
    val colors = MikaTheme.colors
    // Display-only clock: ticking here keeps the remaining time fresh.
    val nowMs by produceState(System.currentTimeMillis(), page.id) {
        while (true) {
            // The delay comes before the update, so the starting value stays until the first tick
            // at 30 s.
            delay(TICK_MS)
            value = System.currentTimeMillis()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .testTag("kept-row")
            .clip(RowShape)
            .background(colors.okSoft, RowShape)
            .border(1.dp, colors.ok.copy(alpha = 0.25f), RowShape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(MikaIcons.globe, null, Modifier.size(18.dp), tint = colors.ok)
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.kept_row_title),
                style = MikaType.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.ok,
            )
            Text(
                stringResource(
                    R.string.kept_row_detail,
                    page.host,
                    KeptPageCopy.closesIn(page.closesAt - nowMs),
                ),
                style = MikaType.hint,
                color = colors.ok,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Clip comes before clickable so the touch ripple stays inside the rounded shape; padding
        // comes after it, so the padded area is part of the tap target.
        Box(
            modifier = Modifier
                .testTag("kept-close")
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surface)
                .clickable(role = Role.Button, onClick = onClose)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                stringResource(R.string.kept_row_close),
                style = MikaType.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.bad,
            )
        }
    }
}

/** What a turn that kept a page shows: the page while it is still held, or a note once it closed. */
sealed class KeptRow {
    data class Live(val page: KeptPage) : KeptRow()
    data class Closed(val reason: String?) : KeptRow()

    companion object {
        /** Null when [ex] kept no page; [live] is the page held now, whichever run kept it. */
        fun of(ex: Exchange, live: KeptPage?): KeptRow? = when {
            ex.keptPage == null -> null
            // The row is Live only when the exchange records no closing, a page is held now and it
            // comes from the same run. An exchange with runId 3 and a held page with runId 4
            // yields Closed(null).
            ex.keptPageClosed == null && live != null && live.runId == ex.runId -> Live(live)
            else -> Closed(ex.keptPageClosed)
        }
    }
}
