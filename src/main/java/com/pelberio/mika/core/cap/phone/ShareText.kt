/*
 * Defines a phone tool that opens a named app's share page pre-filled with text and reports the
 * outcome. The package and text arguments are checked first. The text goes through the phone
 * screen's shareText call, and the result is wrapped by action. A successful result marks the app
 * as opened, may gain an "opened" hint, and is finally passed through unreadable. logTarget
 * records the package, and observations adds a fact for successful runs only.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.LinkPolicy
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 把一段文字分享给指定包名的 app,只打开分享页、不替用户发出。 */
internal object ShareText : PhoneTool {
    override val verb = Verb.ShareText
    override val label = "分享文字到 App"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true

    /**
     * The text schema is written out in full instead of using str so it can declare the 1–10000
     * length bounds.
     */
    override val def: ToolDef = ToolDef(
        name = "phone_share_text",
        description = Prompts.tool("phone_share_text"),
        properties = mapOf(
            "package" to str("Exact package name of the app to share the text to, e.g. com.example.app."),
            "text" to JsonObject(buildMap {
                put("type", JsonPrimitive("string"))
                put("description", JsonPrimitive("The text to share, 1-10000 characters."))
                put("minLength", JsonPrimitive(1))
                put("maxLength", JsonPrimitive(10000))
            }),
            "reason" to str("Optional: why you share it, e.g. the message the user asked to send to a contact."),
        ),
        required = listOf("package", "text"),
    )

    override suspend fun execute(args: Args, context: ToolContext): ToolExecution {
        // The !! relies on package being required. A present value that fails the
        // LinkPolicy.PACKAGE pattern is rejected with an ArgError naming the argument.
        val pkg = args.str("package")!!.also { p ->
            if (!LinkPolicy.PACKAGE.matches(p)) throw ArgError("package", "must be an Android package name")
        }
        // The 10_000 cap here matches the schema's maxLength.
        val text = args.str("text", max = 10_000)!!
        context.refusedPay = null

        val r = context.phone.screen.shareText(pkg, text)

        val out = action(context, r)
        // Any result whose ok field is not exactly true is returned unchanged, so appOpened and
        // the hint are applied only on success.
        if (out.content["ok"] != JsonPrimitive(true)) return out
        context.appOpened = true
        // 没有系统选择器时补一句「已打开」的提示
        val hinted = if (out.content["chooser"] == null) {
            out.withHint(Feedback.get("share.opened"))
        } else out

        return unreadable(context, pkg, hinted)
    }

    override fun logTarget(args: JsonObject, execution: ToolExecution, context: ToolContext): String? =
        args.argStr("package")

    override fun observations(args: JsonObject, execution: ToolExecution, log: EvidenceLog): List<Observation> {
        // Failed runs and calls without a package yield no observations. The app label is appended
        // only when the evidence log knows it.
        if (execution.content["ok"] != JsonPrimitive(true)) return emptyList()
        val pkg = args.argStr("package") ?: return emptyList()
        return listOf(Observation(ObsKind.Fact, "$name 打开了 $pkg 的分享页(还没发出)${log.appLabels[pkg]?.let { "(App 名字「$it」)" } ?: ""}", "phone"))
    }
}
