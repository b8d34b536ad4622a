package com.pelberio.mika.cap.phone.display

import android.view.Surface

/**
 * Coordinate geometry for the agent's [AgentDisplay]. The buffer is fixed, but
 * the display rotation can change.
 */
data class DisplayFrameGeometry(
    val bufferWidth: Int,
    val bufferHeight: Int,
    /** `Surface.ROTATION_*` of the display. */
    val rotation: Int,
) {
    /** True if the rotation swaps axes. */
    private val sideways get() = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
    /**
     * Sideways rotations swap the axes: a 1080×2400 buffer at ROTATION_90 is 2400×1080 upright.
     */
    val width: Int get() = if (sideways) bufferHeight else bufferWidth
    val height: Int get() = if (sideways) bufferWidth else bufferHeight
    /** Preview width preserving orientation; the short side is [shortSide]. */
    fun previewWidth(shortSide: Int): Int =
        if (width > height) (width.toLong() * shortSide / height).toInt().coerceAtLeast(1)
        else shortSide

    /**
     * Width is capped at the upright width and the aspect ratio is kept. At 1080×2400 with
     * maxWidth 360 the result is 360×800.
     */
    fun previewSize(maxWidth: Int): Pair<Int, Int> {
        val outputWidth = maxWidth.coerceAtMost(width)
        val outputHeight = (height.toLong() * outputWidth / width).toInt().coerceAtLeast(1)
        return outputWidth to outputHeight
    }
}
