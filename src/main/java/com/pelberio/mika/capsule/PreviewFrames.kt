package com.pelberio.mika.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Frames for a live preview: a frame that looks the [same] as the one before is not shown again. */
fun Flow<Bitmap>.previewFrames(same: (Bitmap, Bitmap) -> Boolean): Flow<Bitmap> =
    distinctUntilChanged { a, b -> a === b || same(a, b) }

/** Same size, config and pixels; a recycled bitmap matches nothing. */
fun sameFrame(a: Bitmap, b: Bitmap): Boolean =
    !a.isRecycled && !b.isRecycled && a.sameAs(b)
