package com.pelberio.mika.browser

/** A site on the browser's start page; [loggedIn] when the user signed in to it for Mika. */
data class FavoriteSite(val host: String, val loggedIn: Boolean)
