package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction

/** An action that cannot be undone, found in a call: its kind and the words that showed it. */
data class Irreversible(val action: IrrevAction, val matched: String)

/**
 * The user's approval of one confirmation request, held until the approved action has run once.
 */
class ConfirmationGate {
    @Volatile var approved: ConfirmationRequest? = null
        private set

    /** The user allowed [request] once. */
    fun approve(request: ConfirmationRequest) {
        approved = request
    }

    /** The approved action ran: the approval is used up. */
    fun use() {
        approved = null
    }
}
