package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction

/** An action the user is asked to approve. */
data class ConfirmationRequest(
    val action: IrrevAction,
    val target: String,
    val content: String,
    val amount: String?,
    val app: String,
)
