/*
 * Captures every argument of a browserStartContent call as a (Composer, Int) function. Invoking it
 * restores the list element types and forwards the captured values, with the given composer and
 * force, to browserStartContent unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer

import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.Suggestion

class BrowserStartRecomposeLambda(
    private val recents: List<Any?>,
    private val suggestions: List<Any?>,
    private val onRecentClick: (Any?) -> Any?,
    private val onClearRecents: () -> Any?,
    private val onSuggestionClick: (Any?) -> Any?,
    private val onRemoveRecent: (Any?) -> Any?,
    private val onFillSuggestion: (Any?) -> Any?,
    private val onOpenSite: (Any?) -> Any?,
    private val onSearch: () -> Any?,
    private val onDismiss: () -> Any?,
    private val now: Long,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) :
    Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // These casts are unchecked because of type erasure: a list holding other element types
        // passes here and fails only where an element is read.
        val recentItems = recents as List<RecentItem>
        val suggestionItems = suggestions as List<Suggestion>
        return browserStartContent(
            recentItems, suggestionItems, onRecentClick, onClearRecents, onSuggestionClick, onRemoveRecent,
            onFillSuggestion, onOpenSite, onSearch, onDismiss, now, changed, changed1, defaults,
            composer, force
        )
    }
}
