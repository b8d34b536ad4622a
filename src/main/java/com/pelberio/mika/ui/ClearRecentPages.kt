/*
 * Wraps clearing the recent-pages list as a no-argument callback for UI handlers.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.browser.RecentPages

/** Clear the recent-pages list. */
internal class ClearRecentPages(private val pages: RecentPages) : () -> Unit {
    override fun invoke() = pages.clear()
}
