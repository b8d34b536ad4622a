/*
 * Renders the trailing time label of a recent row. The wrapper builds a class holding the item,
 * now and colors, then invokes it at once.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaType

/** The trailing slot of a recent row: how long ago it was opened. */
@Composable
internal fun RecentTrailing(item: RecentItem, now: Long, c: MikaColors) = RecentCardTimeContent(item, now, c)()

private class RecentCardTimeContent(
    private val item: RecentItem,
    private val now: Long,
    private val c: MikaColors
) {
    @Composable
    operator fun invoke() {
        // The age is computed from openedAtMs against the now passed in by the caller.
        val relativeTime = StartPageModel.relativeTime(item.openedAtMs, now)
        Text(
            relativeTime,
            color = c.ink3,
            maxLines = 1,
            style = MikaType.hint,
        )
    }
}
