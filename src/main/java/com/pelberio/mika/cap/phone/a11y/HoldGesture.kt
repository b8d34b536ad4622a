package com.pelberio.mika.cap.phone.a11y

/**
 * Tells a drag from a hold after a touch goes down: moving past [slop] first makes it a drag, the
 * hold timer firing first makes it a hold. Once decided, it stays so until the next [down].
 */
internal class HoldGesture(private val slop: Int) {
    enum class Kind { Drag, Hold }

    private var kind: Kind? = null

    fun down() {
        kind = null
    }

    /** The gesture after the finger moved [distance] from the down point; null while undecided. */
    fun move(distance: Float): Kind? {
        if (kind == null && distance > slop) kind = Kind.Drag
        return kind
    }

    /** The gesture once the hold time is up. */
    fun timeout(): Kind? {
        if (kind == null) kind = Kind.Hold
        return kind
    }
}
