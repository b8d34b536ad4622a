/*
 * Adapts closing the current browser page into a no-argument callback object.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Close the browser page. */
internal class CloseBrowserPage(private val browser: UserBrowser) : () -> Unit {
    override fun invoke() = browser.closePage()
}
