/*
 * Supplies the capsule's labels and spoken descriptions. Every value except IDLE goes through tr
 * again on each read, because those getters call it afresh.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** Text the capsule shows or reads out. */
object CapsuleCopy {

    /**
     * A plain constant that is not translated. It also prefixes the fallback description.
     */
    const val IDLE = "Mika"

    val STOP get() = tr(R.string.capsule_stop)
    val EXPAND get() = tr(R.string.capsule_expand)
    val TALK get() = tr(R.string.capsule_talk)
    val SWAP_SIDE get() = tr(R.string.capsule_swap_side)

    /** Spoken description of the collapsed capsule's current state. */
    fun describe(view: CapsuleView.Shown): String = when {
        view.kind == CapsuleKind.Idle -> IDLE
        // A kind with needsYou set takes this wording ahead of the Running, Held and Cancelled
        // cases below.
        view.kind.needsYou -> tr(R.string.capsule_desc_needs, view.text)
        view.kind == CapsuleKind.Running -> tr(R.string.capsule_desc_running, view.text)
        view.kind == CapsuleKind.Held || view.kind == CapsuleKind.Cancelled -> tr(R.string.capsule_desc_other, view.text)
        else -> "$IDLE ${view.text}"
    }
}
