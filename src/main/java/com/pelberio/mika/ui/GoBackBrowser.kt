package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Go back in the browser page. */
internal class GoBackBrowser(private val browser: UserBrowser) : () -> Unit {
    /**
     * Usable as a click callback; each call moves one step back.
     */
    override fun invoke() = browser.back()
}
