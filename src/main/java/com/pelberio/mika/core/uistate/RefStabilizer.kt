package com.pelberio.mika.core.uistate

/** Keeps the refs the model was given valid on a screen whose port numbers its elements anew on each read. */
interface RefStabilizer {
    /** Where [ref] of the read [snapshotId] stands on the port now. */
    fun resolve(ref: String, snapshotId: String): Resolved
}

/** Where a ref of an earlier read stands now. */
sealed class Resolved {
    /** The element is on the screen as [portRef] of the port's read [portSnapshotId]. */
    data class Current(val portRef: String, val portSnapshotId: String) : Resolved()

    /** The element is gone from the screen. */
    data object Expired : Resolved()
}
