package com.pelberio.mika.ui

/** Opens a URL of the xAI session flow in the sign-in browser. */
private class XaiSessionOpener(private val browser: SignInBrowser) : (String) -> Unit {
    /**
     * Each URL is forwarded unchanged to the sign-in browser.
     */
    override fun invoke(url: String) = browser.open(url)
}
