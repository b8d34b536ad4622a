package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Go forward in the browser page. */
internal class GoForwardBrowser(private val browser: UserBrowser) : () -> Unit {
    /**
     * Usable as a click callback; each call moves one step forward.
     */
    override fun invoke() = browser.forward()
}
