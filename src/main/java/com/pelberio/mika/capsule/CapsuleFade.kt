package com.pelberio.mika.capsule

object CapsuleFade {

    /** Idle time after which the collapsed capsule fades. */
    const val IDLE_MS = 3_000L

    /** Alpha of the faded capsule. */
    const val BALL = 0.4f

    /** Full alpha unless nothing needs attention and the capsule has been idle for [IDLE_MS]. */
    fun alpha(kind: CapsuleKind, needCount: Int, pill: Boolean, idleFor: Long): Float = when {
        // A pill, anything needing the user, or a handed-over task stays opaque whatever the idle
        // time.
        pill || kind.needsYou || needCount > 0 || kind == CapsuleKind.HandedOver -> 1f
        // The fade starts at exactly IDLE_MS: idleFor 3000 gives BALL.
        idleFor < IDLE_MS -> 1f
        else -> BALL
    }
}
