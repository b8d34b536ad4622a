package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.SiteFace

private class RecentCardIconContent(
    private val item: RecentItem,
    private val face: (String) -> SiteFace
) {
    @Composable
    operator fun invoke() {
        // Searches, and visits without a host, show the search glyph instead of a site tile.
        if (!item.search && item.host != null) {
            val face = face(item.host)
            SiteTile(face, 28.dp, miniShape, initialSmall)
        } else {
            SearchMini()
        }
    }
}
