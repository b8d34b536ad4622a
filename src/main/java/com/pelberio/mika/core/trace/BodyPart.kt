package com.pelberio.mika.core.trace

import kotlinx.serialization.Serializable

/** An entry of a span's request manifest: the block file holding [path], or null when it was cut. */
@Serializable
data class BodyPart(val path: String, val blob: String?, val truncated: Boolean, val reason: String?)
