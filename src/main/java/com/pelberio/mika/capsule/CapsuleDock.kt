package com.pelberio.mika.capsule

enum class DockSide { Left, Right }

/** Where the capsule rests: screen side and height as a fraction of the usable range. */
data class CapsuleDock(val side: DockSide, val fraction: Float)
