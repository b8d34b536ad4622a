/*
 * Receives a hold as start, moves, then end or cancel, all in raw coordinates.
 */
package com.pelberio.mika.cap.phone.a11y

internal interface OverlayHold {
  fun start(rawX: Float, rawY: Float)

  fun move(rawX: Float, rawY: Float)

  fun end(rawX: Float, rawY: Float)

  fun cancel()
}
