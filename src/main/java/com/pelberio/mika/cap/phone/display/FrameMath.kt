package com.pelberio.mika.cap.phone.display

import kotlin.math.abs

/**
 * Pure frame-analysis helpers. Callers supply a pixel reader rather than a
 * Bitmap.
 *
 * A pixel is an Int shaped exactly like [android.graphics.Bitmap.getPixel].
 */
object FrameMath {
    const val GRID_W = 12
    const val GRID_H = 24

    /** Sub-samples per cell side, spread evenly across the cell. */
    private const val CELL_SAMPLES = 4
    /** Per-cell mean-luma delta that counts a cell as changed. */
    private const val CELL_DELTA = 16
    /** Share of grid cells that must change to count as a page change. */
    private const val PAGE_SHARE = 0.25
    /** Minimum changed cells before differs() fires. */
    private const val MIN_CELLS = 3
    /** Per-channel ceiling for "black": near-black counts too. */
    private const val BLACK_LEVEL = 8
    /** Sample points per axis for the black check. */
    private const val BLACK_SAMPLES = 24

    /**
     * A GRID_W×GRID_H map of mean luma, each cell averaged over
     * CELL_SAMPLES×CELL_SAMPLES points. All zeros when the frame is smaller
     * than the grid.
     */
    fun lumaGrid(width: Int, height: Int, pixel: (Int, Int) -> Int): IntArray {
        val grid = IntArray(GRID_W * GRID_H)
        // Cell size uses integer division, so leftover pixels on the right and bottom are never
        // sampled. At 1080×2400 each cell is 90×100.
        val cw = width / GRID_W
        val ch = height / GRID_H
        if (cw == 0 || ch == 0) return grid
        for (gy in 0 until GRID_H) {
            for (gx in 0 until GRID_W) {
                var sum = 0L
                for (sy in 0 until CELL_SAMPLES) {
                    for (sx in 0 until CELL_SAMPLES) {
                        // For a 90-pixel cell the sample offsets are 0, 22, 45 and 67.
                        sum += luma(pixel(gx * cw + sx * cw / CELL_SAMPLES, gy * ch + sy * ch / CELL_SAMPLES))
                    }
                }
                grid[gy * GRID_W + gx] = (sum / (CELL_SAMPLES * CELL_SAMPLES)).toInt()
            }
        }
        return grid
    }

    /** True when the grids differ meaningfully: at least a few cells whose mean
     *  luma moved past [CELL_DELTA]. Mismatched/empty grids never differ. */
    fun differs(a: IntArray?, b: IntArray?): Boolean {
        if (a == null || b == null || a.size != b.size) return false
        // One or two changed cells return false.
        return a.indices.count { abs(a[it] - b[it]) > CELL_DELTA } >= MIN_CELLS
    }

    /** True when at least a quarter of the grid cells changed. */
    fun pageChanged(a: IntArray?, b: IntArray?): Boolean {
        if (a == null || b == null || a.size != b.size) return false
        val changed = a.indices.count { abs(a[it] - b[it]) > CELL_DELTA }
        // 288 cells × 0.25 means 72 cells must change.
        return changed >= a.size * PAGE_SHARE
    }

    /** True when almost every sampled pixel (≥ 99.5% of [BLACK_SAMPLES]²) is
     *  near-black. */
    fun isBlack(width: Int, height: Int, pixel: (Int, Int) -> Int): Boolean {
        // A frame one pixel wide or high never counts as black.
        if (width <= 1 || height <= 1) return false
        var dark = 0
        for (sy in 0 until BLACK_SAMPLES) {
            for (sx in 0 until BLACK_SAMPLES) {
                // Samples span both edges inclusively: sx 0 maps to x 0 and sx 23 maps to width -
                // 1.
                val p = pixel((width - 1) * sx / (BLACK_SAMPLES - 1), (height - 1) * sy / (BLACK_SAMPLES - 1))
                if (((p shr 16) and 0xFF) <= BLACK_LEVEL &&
                    ((p shr 8) and 0xFF) <= BLACK_LEVEL &&
                    (p and 0xFF) <= BLACK_LEVEL
                ) dark++
            }
        }
        // This is 99.5% in integer form. 576 samples need at least 574 dark ones, so at most 2
        // samples may be lighter.
        return dark * 1000 >= BLACK_SAMPLES * BLACK_SAMPLES * 995
    }

    /**
     * Weights are 0.3/0.6/0.1 in tenths and alpha is ignored. White gives (765 + 1530 + 255) / 10
     * = 255.
     */
    private fun luma(p: Int) =
        (((p shr 16) and 0xFF) * 3 + ((p shr 8) and 0xFF) * 6 + (p and 0xFF)) / 10
}
