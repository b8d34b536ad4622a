/*
 * Hands the task over to the user. The method execute checks the surface and normalizes and
 * validates the reason. It returns an Outcome.Takeover with the reason, message and optional
 * payment details. For a payment handover it takes the pending refused pay request from the shared
 * ToolContext, uses its content and amount to fill in a missing item or amount, and clears it so a
 * later call cannot reuse it.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.TAKEOVER_REASONS
import com.pelberio.mika.core.tool.TAKEOVER_REASON_ALIASES
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.capField
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

/**
 * 交接给用户：说明原因和要做的事，payment 时附带商品、金额和地址。
 */
object HandToUser : SurfaceAware {
    override val verb = Verb.HandToUser
    override val label = "请你接手"
    override val risk = Risk.Write
    override val withScreens = true
    override val def = ToolDef(
        name = "hand_to_user", description = Prompts.tool("hand_to_user"),
        properties = mapOf(
            "reason" to str("Why the user is needed.", TAKEOVER_REASONS),
            "message" to str("Tell the user what to do and where the task stopped. For payment: the item, spec, quantity, the amount shown on screen and the address."),
            // payment 专用
            "item" to str("For payment: the item, spec and quantity, as shown on screen."),
            "amount" to str("For payment: the amount the user will pay, with currency, as shown on screen."),
            "address" to str("For payment: the delivery address shown on screen, if any."),
        ),
        required = listOf("reason", "message"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // Runs before any argument is read or the context is changed.
        checkSurface(a, ctx)
        var reason = a.str("reason")!!
        // An alias is swapped for its canonical reason before validation. A reason that is neither
        // an alias nor listed in TAKEOVER_REASONS raises ArgError.
        TAKEOVER_REASON_ALIASES[reason]?.let { reason = it }
        if (reason !in TAKEOVER_REASONS)
            throw ArgError("reason", "must be one of ${TAKEOVER_REASONS.joinToString("|")}")
        val message = a.str("message", max = 1000)!!
        // 仅 payment 时取用被拒的支付确认请求来补齐 item / amount，取用后即清掉。
        val pending = ctx.refusedPay.takeIf { reason == "payment" }
        // The pending request is cleared whenever reason is payment, even if the model supplied
        // both item and amount itself.
        if (pending != null) ctx.refusedPay = null
        // A value the model passes wins. The pending request only fills in when the argument is
        // absent.
        val item = a.str("item", max = 10000)?.capField() ?: pending?.content
        val amount = a.str("amount", max = 10000)?.capField() ?: pending?.amount
        // Address has no fallback and stays null unless given.
        val address = a.str("address", max = 10000)?.capField()
        // The model only sees handedOver. Reason, message and payment fields travel in the
        // outcome.
        return ToolExecution(
            content = okObj { put("handedOver", true) },
            outcome = Outcome.Takeover(reason, message, item, amount, address),
        )
    }
}
