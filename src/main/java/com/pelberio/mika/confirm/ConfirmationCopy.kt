package com.pelberio.mika.confirm

import com.pelberio.mika.R
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.i18n.tr

/** The words of a spending confirmation, the same on the chat card, the capsule and the notification. */
object ConfirmationCopy {
    fun title(request: ConfirmationRequest): String = tr(
        when (request.action) {
            IrrevAction.order -> R.string.confirm_title_order
            IrrevAction.pay -> R.string.confirm_title_pay
            IrrevAction.subscribe -> R.string.confirm_title_subscribe
            IrrevAction.transfer -> R.string.confirm_title_transfer
        },
    )

    /** What is about to happen, the amount when known, and the app ([appLabel]) it happens in. */
    fun detail(request: ConfirmationRequest, appLabel: String): String = listOfNotNull(
        request.content.trim().ifEmpty { request.target.trim() }.ifEmpty { null },
        request.amount?.trim()?.ifEmpty { null }?.let { tr(R.string.confirm_amount, it) },
        appLabel.trim().ifEmpty { null }?.let { tr(R.string.confirm_in_app, it) },
    ).joinToString("\n")
}
