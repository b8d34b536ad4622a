package com.pelberio.mika.browser

/** A row offered while typing in the start page's search box; opening it loads [url]. */
data class Suggestion(
    val title: String,
    val subtitle: String,
    val url: String,
    val host: String?,
    val search: Boolean,
)
