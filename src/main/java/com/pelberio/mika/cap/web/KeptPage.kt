package com.pelberio.mika.cap.web

/** One kept page, as held by [KeptPageSlot]. */
data class KeptPage(
    /** Our own counter, assigned by [KeptPageSlot.keep], telling kept pages apart. */
    val id: Long,
    val conversationId: String,
    /** Which run opened the page. */
    val runId: String?,
    val goal: String,
    val host: String,
    val url: String?,
    val title: String?,
    val keptAt: Long,
    /** When the page's TTL runs out. */
    val closesAt: Long,
)
