package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.uistate.ScreenSnapshot

/** Finds on a screen what would do what cannot be undone. */
object IrreversibleDetector {
    private val PAY_WORDS = listOf("支付", "付款", "pay now", "pay ", "checkout", "收银台")

    /** The payment a screen asks for: a button on it that pays; null when there is none. */
    fun paymentPage(snapshot: ScreenSnapshot): Irreversible? {
        for (e in snapshot.elements) {
            if (!e.clickable) continue
            val name = e.name.lowercase() + " "
            PAY_WORDS.firstOrNull { it in name }?.let { return Irreversible(IrrevAction.pay, e.name) }
        }
        return null
    }
}
