/*
 * Chooses the leading icon of a suggestion row. A private class captures the suggestion and the
 * face lookup, and the wrapper invokes it at once.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.Suggestion
import com.pelberio.mika.ui.theme.MikaIcons

/** The leading slot of a suggestion row. */
@Composable
internal fun SuggestionLeading(suggestion: Suggestion, face: (String) -> SiteFace) = SuggestionIconContent(suggestion, face)()

private class SuggestionIconContent(
    private val suggestion: Suggestion,
    private val face: (String) -> SiteFace
) {
    @Composable
    operator fun invoke() {
        // The search flag wins even when a host is set. The globe glyph appears only when the
        // suggestion is neither a search nor has a host.
        if (suggestion.search) {
            SearchMini()
        } else if (suggestion.host != null) {
            val face = face(suggestion.host)
            SiteTile(face, 28.dp, MiniShape, InitialSmall)
        } else {
            SearchMini(MikaIcons.globe)
        }
    }
}
