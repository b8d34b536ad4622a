package com.pelberio.mika.capsule

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Snap to the nearer edge, and keep the height as a fraction of the usable range rather than as a pixel.
 */
object CapsuleDocking {

    /**
     * Vertical travel for the capsule's top. It is zero, never negative, when the capsule is at
     * least as tall as the area.
     */
    private fun range(area: DockArea, h: Int) = maxOf(0, area.bottom - area.top - h)

    /**
     * For example, top 100, bottom 1100 and h 200 give a range of 800, so fraction 0.5 gives y
     * 500.
     */
    fun y(fraction: Float, area: DockArea, h: Int): Int =
        area.top + (fraction.coerceIn(0f, 1f) * range(area, h)).roundToInt()

    fun fraction(y: Int, area: DockArea, h: Int): Float {
        val r = range(area, h)
        // A zero range maps to 0f instead of dividing by zero.
        return if (r == 0) 0f else ((y - area.top).toFloat() / r).coerceIn(0f, 1f)
    }

    /**
     * The max keeps coerceIn's bounds ordered when h exceeds the area, where it would otherwise
     * throw.
     */
    fun fitY(y: Int, area: DockArea, h: Int): Int = y.coerceIn(area.top, max(area.top, area.bottom - h))

    fun dragX(x: Int, area: DockArea, w: Int): Int = x.coerceIn(area.edgeLeft, max(area.edgeLeft, area.edgeRight - w))

    fun dockedX(side: DockSide, area: DockArea, w: Int): Int = if (side == DockSide.Left) area.left else area.right - w

    fun edgeOffset(side: DockSide, area: DockArea): Int = if (side == DockSide.Left) area.left else area.width - area.right

    /**
     * The side and the fitted height come from [area]; the height is then stored as a fraction of [fractionArea].
     */
    fun release(x: Int, y: Int, w: Int, h: Int, area: DockArea, fractionArea: DockArea = area): CapsuleDock {
        // The capsule's centre decides the side. A centre exactly on the midline docks Right.
        val side = if (x + w / 2 < area.width / 2) DockSide.Left else DockSide.Right
        return CapsuleDock(side, fraction(fitY(y, area, h), fractionArea, h))
    }
}
