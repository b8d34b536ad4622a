/*
 * Skips a single takeover step through the given takeover.
 */
package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** 跳过某一个到手操作。 */
suspend fun skipTakeover(takeover: Takeover, waitKey: Int?) {
    // The wait key, possibly null, is passed through unchanged.
    takeover.skip(waitKey)
}
