package com.pelberio.mika.core.cap.phone

import kotlin.random.Random

/** Typing speed: all at once ([instant]) or key by key with human-like gaps within [Limits]. */
class TypingPacing private constructor(private val random: Random?, private val limits: Limits) {
    /** Bounds of the gap between two keys, in ms. */
    class Limits(val minMs: Long, val maxMs: Long) {
        companion object {
            val DEFAULT = Limits(40, 160)
            val CAREFUL = Limits(90, 320)
        }
    }

    companion object {
        val instant = TypingPacing(null, Limits(0, 0))

        fun human(random: Random, limits: Limits = Limits.DEFAULT) = TypingPacing(random, limits)
    }
}
