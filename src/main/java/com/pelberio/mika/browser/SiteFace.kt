package com.pelberio.mika.browser

import java.io.File

/** How a site is drawn: its [name], the [initial] and ARGB [color] of its letter tile, and its saved [icon] (written at [iconAtMs]). */
data class SiteFace(
    val name: String,
    val initial: String,
    val color: Long,
    val icon: File?,
    val iconAtMs: Long,
)
