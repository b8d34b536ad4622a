package com.pelberio.mika.core.observation

/** What tells an observation apart from others in the model's context: its kind, place and text. */
val Observation.tag: String get() = "${kind.wire}@${place?.name ?: where.orEmpty()}#${Integer.toHexString(text.hashCode())}"
