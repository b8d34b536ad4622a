package com.pelberio.mika.cap.phone.a11y

/** Drag of an overlay window; [move] and [end] get the offset from where the drag began. */
interface OverlayDrag {
    fun start()

    fun move(dx: Float, dy: Float)

    fun end(dx: Float, dy: Float)
}
