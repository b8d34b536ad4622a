/*
 * Timeline row whose count defaults to 1 and obsIds to empty.
 */
package com.pelberio.mika.ui

data class TimelineActivity(
    val kind: String,
    val label: String,
    val target: String?,
    val effect: String?,
    val count: Int = 1,
    val obsIds: List<Int> = emptyList(),
)
