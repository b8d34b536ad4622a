package com.pelberio.mika.ui

/** The browser used by the web sign-in flow. */
interface SignInBrowser {
    /** Show [url] in the browser. */
    fun open(url: String)

    /** The page text for [failure], or for a finished sign-in when it is null. */
    fun page(failure: String?): String

    /** Return to Mika from the browser. */
    fun returnToApp()
}
