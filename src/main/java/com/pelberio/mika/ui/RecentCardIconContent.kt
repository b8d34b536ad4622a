package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.SiteFace

/** The leading slot of a recent row: the site's tile, or the search glyph. */
@Composable
internal fun RecentLeading(item: RecentItem, face: (String) -> SiteFace) = RecentCardIconContent(item, face)()

private class RecentCardIconContent(
    private val item: RecentItem,
    private val face: (String) -> SiteFace
) {
    @Composable
    operator fun invoke() {
        // Searches, and visits without a host, show the search glyph instead of a site tile.
        if (!item.search && item.host != null) {
            val face = face(item.host)
            SiteTile(face, 28.dp, MiniShape, InitialSmall)
        } else {
            SearchMini()
        }
    }
}
