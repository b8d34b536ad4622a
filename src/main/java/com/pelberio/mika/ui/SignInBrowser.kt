package com.pelberio.mika.ui

/** The browser used by the web sign-in flow. */
internal interface SignInBrowser {
    /** Show [url] in the browser. */
    fun open(url: String)

    /** The page text for [failure]. */
    fun page(failure: String): String

    /** Return to Mika from the browser. */
    fun returnToApp()
}
