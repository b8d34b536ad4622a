package com.pelberio.mika.capsule

import android.graphics.Bitmap

import kotlinx.coroutines.flow.FlowCollector

/** Shows each kept frame as the capsule's preview. */
private class KeptFrameCollector(private val controller: CapsuleController) : FlowCollector<Bitmap?> {
    /**
     * Null values pass straight to setPreview, the same as bitmaps.
     */
    override suspend fun emit(value: Bitmap?) = controller.setPreview(value)
}
