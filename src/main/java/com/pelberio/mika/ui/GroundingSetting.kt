package com.pelberio.mika.ui

/** The vision model's "grounding verified" switch: which model, and whether it is marked verified. */
data class GroundingSetting(val model: String, val verified: Boolean)
