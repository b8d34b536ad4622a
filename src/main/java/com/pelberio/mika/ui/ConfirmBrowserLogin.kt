package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Confirm the login in the browser page. */
internal class ConfirmBrowserLogin(private val browser: UserBrowser) : () -> Unit {
    /**
     * Usable as a click callback; each call forwards to browser.confirmLogin().
     */
    override fun invoke() = browser.confirmLogin()
}
