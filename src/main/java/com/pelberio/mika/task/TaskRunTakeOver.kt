/*
 * Hands control over through the given takeover.
 */
package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** 把手交出去。 */
suspend fun takeOver(takeover: Takeover, waitKey: Int?) {
    // The wait key, possibly null, is passed through unchanged.
    takeover.handOver(waitKey)
}
