package com.pelberio.mika.ui

/** Opens a sign-in URL through the given [SignInBrowser]. */
internal class SignInBrowserOpener(private val browser: SignInBrowser) : (String) -> Unit {
    /**
     * Lets a browser serve as a plain (String) -> Unit callback.
     */
    override fun invoke(url: String) = browser.open(url)
}
