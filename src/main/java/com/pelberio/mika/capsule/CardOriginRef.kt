package com.pelberio.mika.capsule

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin

/** The card's transform origin for a given size, taken from the controller. */
internal class CardOriginRef(private val c: CapsuleController) : (Size) -> TransformOrigin {
    /**
     * Asks the controller on every call, so the origin follows its current state.
     */
    override fun invoke(size: Size) = c.cardOrigin(size)
}
