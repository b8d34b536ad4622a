package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/** How a recorded step finds its element again: role, resource id, name and, among equals, position. */
@Serializable
data class Selector(
    val name: String,
    val role: String,
    val resourceId: String?,
    val uniqueAtRecord: Boolean,
    val bounds: List<Int>,
    val ordinal: Int,
)
