package com.pelberio.mika.core.cap.web.cdp

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.random.Random

/**
 * The rhythm of input: pauses between presses and keys, the pointer's path and the wheel's
 * notches. [instant] sends everything at once; [human] spreads it like a hand would.
 */
class InputPacing private constructor(val paced: Boolean, private val random: Random) {
    class Limits(val maxKeyedChars: Int)

    val limits = Limits(if (paced) MAX_KEYED_CHARS else 0)

    private fun between(lo: Long, hi: Long): Long = if (paced) random.nextLong(lo, hi + 1) else 0L

    fun dwell(): Long = between(40, 120)
    fun press(): Long = between(50, 110)
    fun moveStep(): Long = between(8, 18)
    fun wheelGap(): Long = between(30, 80)
    fun modifierGap(): Long = between(20, 50)
    fun keyHold(): Long = between(30, 80)
    fun keyGap(): Long = between(40, 140)

    /** Where the pointer starts when nothing is known of it: somewhat off the target. */
    fun origin(x: Double, y: Double): Pair<Double, Double> =
        if (!paced) x to y
        else (x + random.nextDouble(-120.0, 120.0)).coerceAtLeast(0.0) to (y + random.nextDouble(-80.0, 80.0)).coerceAtLeast(0.0)

    /** The points from [from] to [to], [from] first and [to] last; just [to] when not paced. */
    fun path(from: Pair<Double, Double>, to: Pair<Double, Double>): List<Pair<Double, Double>> {
        val distance = hypot(to.first - from.first, to.second - from.second)
        if (!paced || distance < 1.0) return listOf(to)
        val n = ceil(distance / STEP_PX).toInt().coerceIn(2, 25)
        return (0..n).map { i ->
            // Ease in and out, so the pointer slows near both ends.
            val t = i.toDouble() / n
            val e = t * t * (3 - 2 * t)
            (from.first + (to.first - from.first) * e) to (from.second + (to.second - from.second) * e)
        }
    }

    /** [distance] split into wheel notches of at most [NOTCH_PX]; one notch when not paced. */
    fun notches(distance: Double): List<Double> {
        if (!paced || abs(distance) <= NOTCH_PX) return listOf(distance)
        val n = ceil(abs(distance) / NOTCH_PX).toInt()
        val whole = NOTCH_PX * distance.sign
        return List(n - 1) { whole } + (distance - whole * (n - 1))
    }

    companion object {
        private const val STEP_PX = 40.0
        private const val NOTCH_PX = 100.0
        private const val MAX_KEYED_CHARS = 200

        val instant = InputPacing(false, Random.Default)
        val DEFAULT = InputPacing(true, Random.Default)
        fun human(): InputPacing = InputPacing(true, Random(System.nanoTime()))
    }
}
