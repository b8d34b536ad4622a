package com.pelberio.mika.core.access

/** A package's category; [manual] marks one the user set, which a model result never replaces. */
data class AppClassification(
    val category: AppCategory,
    val reason: String = "",
    val manual: Boolean = false,
)
