package com.pelberio.mika.core.tool

/** A wait after a step: until [appears] shows, [gone] leaves, [place] is in front, or the screen is [stable]. */
data class Until(
    val appears: String?,
    val gone: String?,
    val place: String?,
    val stable: Boolean,
    val timeoutMs: Long,
)

/** How a [Until] wait ended: [met], or [stopped] names why not ("timeout", "popup" ...). */
data class UntilOutcome(val met: Boolean, val stopped: String?, val waitedMs: Long)
