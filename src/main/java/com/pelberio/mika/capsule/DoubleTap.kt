package com.pelberio.mika.capsule

import kotlin.math.hypot

/**
 * Tells a double tap from a single one: a second tap from the same [source] within [timeoutMs]
 * and [slop] px of the first is a double; a first tap stands once [settle] finds its time up.
 */
class DoubleTap(timeoutMs: Int, private val slop: Int) {
    enum class Tap { First, Double }

    val timeoutMs: Long = timeoutMs.toLong()

    private var first: Down? = null

    fun reset() {
        first = null
    }

    fun tap(at: Long, x: Float, y: Float, source: Int): Tap {
        val f = first
        if (f != null && f.source == source && at - f.at in 0..timeoutMs && hypot(x - f.x, y - f.y) <= slop) {
            first = null
            return Tap.Double
        }
        first = Down(at, x, y, source)
        return Tap.First
    }

    /** True once, when a first tap has waited [timeoutMs] by [now] with no second one. */
    fun settle(now: Long): Boolean {
        val f = first ?: return false
        if (now - f.at < timeoutMs) return false
        first = null
        return true
    }

    private data class Down(val at: Long, val x: Float, val y: Float, val source: Int)
}
