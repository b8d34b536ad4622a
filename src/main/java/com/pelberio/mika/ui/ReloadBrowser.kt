/*
 * Packages the browser's reload action as a no-argument function object that callers invoke.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.browser.UserBrowser

/** Reload the browser page. */
internal class ReloadBrowser(private val browser: UserBrowser) : () -> Unit {
    override fun invoke() = browser.reload()
}
