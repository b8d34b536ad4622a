package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.gate.IrreversibleDetector
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.LinkPolicy
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Start a link that travels outside the app — an `android.settings.*` action or an http(s) link
 * meant for another app — optionally naming the package that must open it.
 *
 * Which links are allowed is [LinkPolicy]'s business. After opening, the result reports
 * `currentApp`, a `paymentPage` mark when the page in front is a payment page, and any hint.
 */
object OpenLink : PhoneTool {
  override val verb = Verb.OpenLink
  override val batchable = true
  override val routable = true
  override val risk = Risk.Write
  override val showsScreenAfter = true
  override val logged = true

  override val def = ToolDef(
    name = "phone_open_link",
    description = Prompts.tool(
      "phone_open_link",
      "settings_actions" to LinkPolicy.SETTINGS_ACTIONS.joinToString(),
      "app_details" to "android.settings.APPLICATION_DETAILS_SETTINGS",
    ),
    properties = mapOf(
      "uri" to str("The link to open, e.g. a link from the reference notes, or package:<name> for app details."),
      "action" to str("An Android settings action from the list above."),
      "package" to str("Exact package name of the app that should open the link; required for http(s) links.")
    )
  )

  override fun available(ctx: ToolContext) = ctx.phone.deepLinks

  override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
    // Values are trimmed before both checks, so an allowed (uri, package) pair must match the
    // trimmed text; uri is capped at 2000 characters.
    val uri = args.str("uri", max = 2000)?.trim()
    val settingsAction = args.str("action")?.trim()
    val pkg = args.str("package")?.trim()
    // A policy refusal returns its own message as the failure text, before the allowed-links
    // lookup, and nothing is opened.
    LinkPolicy.check(settingsAction, uri, pkg)?.let { return fail("invalid_link", it) }

    // Links other than settings actions must be among the links already allowed in this context.
    if (
      settingsAction == null &&
      (uri to pkg) !in ctx.allowedLinks
    ) return fail("invalid_link", Feedback["link_not_listed"])

    // Reset the refused-payment state before opening.
    ctx.refusedPay = null

    val phone = ctx.phone
    val base = phone.screen.openLink(settingsAction, uri, pkg)
    val act = action(ctx, base)
    // Anything but ok = true comes back unchanged, and appOpened stays unset.
    if (act.content["ok"] != JsonPrimitive(true)) return act

    ctx.appOpened = true
    // Report which app is now in front, whether it shows a payment page, and any hint.
    val session = ctx.session
    // With nothing observed, currentApp is JsonNull and no payment check runs.
    val observed = session.peek()
    val payment = observed?.let { IrreversibleDetector.paymentPage(it) }
    val hint = (act.content["hint"] as? JsonPrimitive)?.content

    return ToolExecution(
      JsonObject((act.content - "hint").toMutableMap().apply {
        this["currentApp"] = observed?.packageName?.let(::JsonPrimitive) ?: JsonNull
        // The mark is only ever present as true, never written as false.
        if (payment != null) put("paymentPage", JsonPrimitive(true))
        if (hint != null) put("hint", JsonPrimitive(hint))
      }),
      changed = act.changed
    )
  }

  /**
   * A settings action is preferred over the uri; null when neither was given.
   */
  override fun logTarget(json: JsonObject, exec: ToolExecution, ctx: ToolContext) =
    json.argStr("action") ?: json.argStr("uri")
}
