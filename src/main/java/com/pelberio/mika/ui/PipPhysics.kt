package com.pelberio.mika.ui

import kotlin.math.abs
import kotlin.math.sqrt

/** How the picture-in-picture window moves: its four resting corners, the spring that carries it there, and the corner a release points at. */
object PipPhysics {
    enum class Corner { TopStart, TopEnd, BottomStart, BottomEnd }

    /**
     * The container ([maxWidth] × [maxHeight]) and the window ([width] × [height]), all in px, with [margin] kept
     * from every edge and [topInset] / [bottomInset] kept clear at the top and bottom.
     */
    data class Bounds(
        val maxWidth: Float,
        val maxHeight: Float,
        val width: Float,
        val height: Float,
        val margin: Float,
        val topInset: Float,
        val bottomInset: Float,
    ) {
        private val left get() = margin
        private val right get() = (maxWidth - width - margin).coerceAtLeast(left)
        private val top get() = topInset + margin
        private val bottom get() = (maxHeight - bottomInset - height - margin).coerceAtLeast(top)

        /** The window's top-left offset when it rests in [corner]. */
        fun position(corner: Corner): Pair<Float, Float> = when (corner) {
            Corner.TopStart -> left to top
            Corner.TopEnd -> right to top
            Corner.BottomStart -> left to bottom
            Corner.BottomEnd -> right to bottom
        }
    }

    /** One axis of the window in motion: where it is (px) and how fast it moves (px/s). */
    data class Motion(val position: Float, val velocity: Float)

    /** A damped spring pulling one axis toward its target. */
    class Spring(private val stiffness: Float = 380f, dampingRatio: Float = 0.85f) {
        private val damping = 2 * dampingRatio * sqrt(stiffness)

        /** The motion [dt] seconds on; long frames are cut to 1/30 s so a stalled frame cannot throw the window. */
        fun step(m: Motion, target: Float, dt: Float): Motion {
            val t = dt.coerceIn(0f, 1f / 30)
            val v = m.velocity + (-stiffness * (m.position - target) - damping * m.velocity) * t
            return Motion(m.position + v * t, v)
        }

        /** At rest: within half a pixel of the target and all but still. */
        fun settled(m: Motion, target: Float): Boolean = abs(m.position - target) < 0.5f && abs(m.velocity) < 10f
    }

    /** How far (seconds of its velocity) a fling carries the window before the corner is chosen. */
    private const val FLING_S = 0.2f

    /** The corner the window at ([x], [y]) moving at ([vx], [vy]) px/s heads for: the quarter its carried centre lands in. */
    fun snapCorner(x: Float, y: Float, vx: Float, vy: Float, bounds: Bounds): Corner {
        val cx = x + vx * FLING_S + bounds.width / 2
        val cy = y + vy * FLING_S + bounds.height / 2
        val start = cx < bounds.maxWidth / 2
        val topHalf = cy < (bounds.topInset + bounds.maxHeight - bounds.bottomInset) / 2
        return when {
            topHalf && start -> Corner.TopStart
            topHalf -> Corner.TopEnd
            start -> Corner.BottomStart
            else -> Corner.BottomEnd
        }
    }
}
