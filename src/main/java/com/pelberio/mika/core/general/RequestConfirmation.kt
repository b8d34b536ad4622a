/*
 * A money-spending step is turned into a confirmation request for the user. def(ctx) widens the
 * static schema's "app" note with the target notes of the surfaces currently in focus. execute
 * checks the surface, then parses the action. A pay action is stored on the context as refused and
 * answered with a takeover failure. Any other action needs an amount containing a digit, and is
 * returned as an Outcome.Confirm that carries the request and the package name seen on screen.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.CONFIRM_ACTIONS
import com.pelberio.mika.core.tool.HINT_PAYMENT_TAKEOVER
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.capField
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.confirmTarget
import com.pelberio.mika.core.uistate.focus
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

object RequestConfirmation : SurfaceAware {

    override val verb = Verb.RequestConfirmation
    override val label = "请你同意"
    override val risk = Risk.Read
    /**
     * Static schema: all five fields are required, and the "app" note here is the bare APP_NOTE
     * until def(ctx) extends it.
     */
    override val def =
        ToolDef(
            "request_confirmation",
            Prompts.tool("request_confirmation"),
            mapOf(
                "action" to str(
                    "Kind of action that spends the money (order for placing an order or booking).",
                    CONFIRM_ACTIONS,
                ),
                "target" to str(
                    "Who or where the money goes (shop, seller, service), as shown on screen. " +
                        "At most 200 characters.",
                ),
                "content" to str(
                    "What is bought: item, spec, quantity. At most 200 characters.",
                ),
                "amount" to str(
                    "Amount and currency the user will pay, as shown on screen.",
                ),
                "app" to str(APP_NOTE),
            ),
            listOf("action", "target", "content", "amount", "app"),
        )

    private const val APP_NOTE = "Where the action happens, as on screen now"

    /**
     * Keeps the base name, description and required list, and replaces only the "app" property
     * with one that also describes where confirmation can target.
     */
    override fun def(ctx: ToolContext): ToolDef {
        val base = super.def(ctx)
        val targets = ctx.focus.surfaces
        // One focused surface contributes its targetNote as is. With two surfaces, each note is
        // prefixed with its id, giving "on the <id> screen, <note>; on the <id> screen, <note>".
        val note = if (targets.size == 1) {
            targets.single().targetNote
        } else {
            targets.joinToString("; ") { "on the ${it.id} screen, ${it.targetNote}" }
        }
        return ToolDef(
            base.name,
            base.description,
            base.properties + ("app" to str("$APP_NOTE: $note.")),
            base.required,
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        checkSurface(a, ctx)
        // The trimmed code must equal an IrrevAction entry name exactly, so a differently cased
        // code is rejected with the allowed list.
        val action = a.str("action")!!.trim().let { code ->
            IrrevAction.entries.firstOrNull { it.name == code }
                ?: throw ArgError("action", "must be one of ${CONFIRM_ACTIONS.joinToString("|")}")
        }
        if (action == IrrevAction.pay) {
            // Payments are never confirmed here: the request is recorded as refused and handed over.
            ctx.refusedPay = ConfirmationRequest(
                action = action,
                target = capField(a.str("target", max = 10000)!!),
                content = capField(a.str("content", max = 10000)!!),
                amount = a.str("amount", max = 10000)?.let(::capField),
                app = a.str("app")!!.trim(),
            )
            return fail("payment_requires_takeover", HINT_PAYMENT_TAKEOVER)
        }
        // This check runs only after the pay branch, so a payment request may omit the amount or
        // carry one without digits.
        val amount = a.str("amount")
        if (amount == null || amount.none(Char::isDigit)) {
            // An amount containing at least one digit is required before asking.
            throw ArgError(
                "amount",
                "required: the total the user will pay, as shown on screen. An action that spends no money needs no approval: do it directly",
            )
        }
        // The app text is passed through confirmTarget against the context; the pay branch above
        // stores the raw trimmed text instead.
        val app = confirmTarget(ctx, a.str("app")!!.trim())
        val request = ConfirmationRequest(
            action = action,
            target = capField(a.str("target", max = 10000)!!),
            content = capField(a.str("content", max = 10000)!!),
            amount = a.str("amount", max = 10000)?.let(::capField),
            app = app,
        )
        // Package on screen when asking, falling back to the last snapshot. A screen the run never
        // read is not looked at: a phone not yet connected would be connected, and waited for, first.
        val surface = ctx.lastSnapshot?.let { last -> ctx.session.peek()?.packageName ?: last.packageName }
        // The tool result only reports that the question was asked; the user's answer arrives
        // through the Confirm outcome.
        return ToolExecution(
            content = okObj { put("asked", true) },
            outcome = Outcome.Confirm(request, surface),
        )
    }
}
