package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Stop loading the browser page. */
internal class StopBrowser(private val browser: UserBrowser) : () -> Unit {
    /**
     * Usable directly as a callback; each call forwards to browser.stop().
     */
    override fun invoke() = browser.stop()
}
