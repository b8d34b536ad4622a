package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.session
import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** What the approval check says of a call. */
sealed class Decision {
    data object Allowed : Decision()

    /** Allowed, with a [detail] the check could not settle, noted on the record. */
    data class Traced(val detail: String) : Decision()

    /** [hit] needs the user's approval first. */
    data class Required(val hit: Irreversible) : Decision()

    /** The user approved something else than [hit]. */
    data class Mismatch(val hit: Irreversible, val reason: String) : Decision()

    /** Nobody can approve [hit] in this run. */
    data class Denied(val hit: Irreversible) : Decision()

    /** The call may be irreversible, but what it would act on cannot be told. */
    data object Unresolved : Decision()

    /** The call acts on this app itself. */
    data object OwnApp : Decision()
}

/** Whether a call needs the user's confirmation before it runs. */
class ConfirmDecision(
    private val tools: ToolDispatcher,
    private val confirmations: ConfirmationGate?,
    private val approvals: ApprovalSettings,
    @Suppress("UNUSED_PARAMETER") recorder: ActionRecorder,
    private val provenance: RunProvenance,
    private val autonomous: Boolean,
    private val selfPackage: String?,
) {
    /** The outside site the last judged call reaches, when it reaches one. */
    var outwardSite: String? = null
        private set

    /** The tool whose irreversible call the user's approval let through, until it has run. */
    private var approvedCall: String? = null

    fun judge(name: String, args: JsonObject, origin: Origin): Decision {
        outwardSite = if (tools.offScreen(name) && tools.declaredRisk(name) == Risk.External) site(name, args) else null
        if (selfPackage != null && str(args, "package") == selfPackage) return Decision.OwnApp
        if (!mayBeIrreversible(tools, name, args)) return Decision.Allowed
        val free = autonomous || approvals.autonomous()
        val words = targetWords(name, args)
        if (words == null && tools.gated(name)) return if (free) Decision.Traced("target unknown") else Decision.Unresolved
        val hit = detect(name, words.orEmpty()) ?: return Decision.Allowed
        if (free) return Decision.Allowed
        val gate = confirmations
        if (gate == null || provenance.attendance == Attendance.Unattended) return Decision.Denied(hit)
        val ok = gate.approved ?: return Decision.Required(hit)
        if (ok.action != hit.action) return Decision.Mismatch(hit, "the user approved ${ok.action.name}, not ${hit.action.name}")
        approvedCall = name
        return Decision.Allowed
    }

    /** A call of [name] runs (a write or not): an approval it used is spent. */
    fun noteWrite(name: String) {
        if (approvedCall != name) return
        approvedCall = null
        confirmations?.use()
    }

    /** The words of what the call acts on: the aimed element's name and any text it sends; null when unknown. */
    private fun targetWords(name: String, args: JsonObject): String? {
        val ref = str(args, "ref")
        val element = ref?.let { r -> tools.context.session.lastSnapshot?.elements?.firstOrNull { it.ref == r }?.name }
        val parts = listOfNotNull(element, str(args, "element"), str(args, "target"), str(args, "text"))
        return parts.joinToString(" ").takeIf { parts.isNotEmpty() || !tools.gated(name) }
    }

    private fun detect(name: String, words: String): Irreversible? {
        val lower = words.lowercase()
        for ((action, keys) in WORDS) keys.firstOrNull { it in lower }?.let { return Irreversible(action, it) }
        if (asksFirst(tools, name)) return Irreversible(IrrevAction.order, name)
        return null
    }

    private fun site(name: String, args: JsonObject): String =
        (str(args, "url") ?: str(args, "uri"))?.let { runCatching { URI(it).host }.getOrNull() } ?: name

    private fun str(args: JsonObject, key: String) = (args[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    companion object {
        private val WORDS = listOf(
            IrrevAction.pay to listOf("pay", "支付", "付款", "checkout"),
            IrrevAction.transfer to listOf("transfer", "转账", "send money"),
            IrrevAction.subscribe to listOf("subscribe", "订阅", "开通"),
            IrrevAction.order to listOf("place order", "buy now", "submit order", "book now", "下单", "提交订单", "购买", "预订"),
        )

        /** Whether [name] may do what cannot be undone: its approval risk asks first, or it reaches outside the device. */
        @Suppress("UNUSED_PARAMETER")
        fun mayBeIrreversible(tools: ToolDispatcher, name: String, args: JsonObject): Boolean =
            asksFirst(tools, name) || tools.declaredRisk(name) == Risk.External

        /**
         * Whether the approval risk [name] declares (an MCP server's tools do) asks before each call:
         * anything beyond reading. A restricted server's tools never read, so each of their calls asks;
         * a trusted server's read-only tools do not.
         */
        private fun asksFirst(tools: ToolDispatcher, name: String): Boolean =
            tools.approvalRisk(name)?.level.let { it != null && it != ActionRisk.Read }
    }
}
