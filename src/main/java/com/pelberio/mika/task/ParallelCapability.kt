package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** How many runs may go at once; [reason] says why it is held at one, null when it is not. */
data class ParallelLimit(val n: Int, val reason: String?)

/** Whether this device can run tasks side by side, each on its own agent display. */
object ParallelCapability {
    /** Apps on several displays are resumed side by side from Android 10 on. */
    private const val MIN_SDK = 29
    const val MAX = 3

    val SECOND_DISPLAY_FAILED: String get() = tr(R.string.parallel_second_display_failed)

    fun detect(sdkInt: Int, isLowRamDevice: Boolean, parallelMax: Int, secondDisplayFailed: Boolean): ParallelLimit = when {
        sdkInt < MIN_SDK -> ParallelLimit(1, tr(R.string.parallel_needs_android_10))
        isLowRamDevice -> ParallelLimit(1, tr(R.string.parallel_low_ram))
        secondDisplayFailed -> ParallelLimit(1, SECOND_DISPLAY_FAILED)
        else -> ParallelLimit(parallelMax.coerceIn(1, MAX), null)
    }
}
