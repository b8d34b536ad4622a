package com.pelberio.mika.browser

/** A row of the start page's recent card; [search] rows are past searches, [host] is null for those without one. */
data class RecentItem(
    val title: String,
    val subtitle: String,
    val url: String,
    val host: String?,
    val search: Boolean,
    val openedAtMs: Long,
)
