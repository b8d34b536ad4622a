package com.pelberio.mika.core.cap.phone

import kotlin.random.Random

/** Pauses between app actions: none ([off]) or human-like within [Limits]. */
class AppPacing private constructor(private val random: Random?, private val limits: Limits) {
    /** Bounds of one pause between actions, in ms. */
    class Limits(val minMs: Long, val maxMs: Long) {
        companion object {
            val DEFAULT = Limits(300, 1_200)
            val CAREFUL = Limits(800, 2_500)
        }
    }

    companion object {
        val off = AppPacing(null, Limits(0, 0))

        fun human(random: Random, limits: Limits = Limits.DEFAULT) = AppPacing(random, limits)
    }
}
