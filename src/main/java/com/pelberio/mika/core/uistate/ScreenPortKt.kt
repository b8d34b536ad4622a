@file:JvmName("ScreenPortKt")

package com.pelberio.mika.core.uistate

import kotlin.math.roundToInt

const val APP_IN_USE_BY_OTHER_TASK = "app_in_use_by_other_task"

/**
 * Default duration for ScreenPort.swipe.
 */
const val DEFAULT_SWIPE_MS = 400L

const val DOUBLE_TAP_GAP_MS = 120L

/**
 * Failure reason from the default double-tap implementations.
 */
const val DOUBLE_TAP_UNSUPPORTED = "double_tap_unsupported"

/** Map a pixel position to the 0–999 grid. */
fun normalize(p: Int, size: Int): Int =
    if (size <= 1) 0 else (p * 999.0 / (size - 1)).roundToInt().coerceIn(0, 999)

/** Map a position on the 0–999 grid back to a pixel; the inverse of [normalize]. */
fun toPx(norm: Int, size: Int): Int =
    if (size <= 1) 0 else (norm * (size - 1) / 999.0).roundToInt()
