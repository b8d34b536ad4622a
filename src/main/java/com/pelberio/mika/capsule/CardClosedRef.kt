package com.pelberio.mika.capsule

/** Tells the controller that the card has closed. */
internal class CardClosedRef(private val c: CapsuleController) : () -> Unit {
    /**
     * Each call forwards to the controller; nothing is kept here.
     */
    override fun invoke() = c.closed()
}
