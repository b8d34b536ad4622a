package com.pelberio.mika.ui

/** Opens a URL of the OpenRouter key flow in the sign-in browser. */
private class OpenRouterKeyOpener(private val browser: SignInBrowser) : (String) -> Unit {
    /**
     * Each URL is forwarded unchanged to the sign-in browser.
     */
    override fun invoke(url: String) = browser.open(url)
}
