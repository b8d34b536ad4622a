/*
 * Lets the agent report what is keeping it from continuing a screen task, and returns advice for
 * that case. execute runs checkSurface, validates kind against BARRIER_KINDS, caps reason at 300
 * characters, and replies with the kind echoed back plus a hint text that hint looks up in
 * Feedback.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.BARRIER_KINDS
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

internal object HandleObstacle : SurfaceAware {
    override val verb = Verb.HandleObstacle
    override val label = "遇到障碍"
    override val risk = Risk.Read
    override val withScreens = true

    override val def =
        ToolDef(
            name = "handle_obstacle",
            description = Prompts.tool("handle_obstacle"),
            properties =
                mapOf(
                    "kind" to
                        str(
                            "What is in the way: popup = a promotion, guide or update dialog that can be closed; " +
                                "login = a sign-in wall; captcha = a human-verification puzzle; " +
                                "access_blocked = the app or site is limiting access " +
                                "(操作频繁, 环境异常, or a verification that keeps coming back); " +
                                "payment = paying, entering a password or an identity check.",
                            BARRIER_KINDS,
                        ),
                    "reason" to str("What on the screen shows it."),
                ),
            required = listOf("kind"),
        )

    override suspend fun execute(
        args: Args,
        context: ToolContext,
    ): ToolExecution {
        // Runs before any argument is read, so a failed surface check ends the call before kind is
        // looked at.
        checkSurface(args, context)
        val kind = args.str("kind")!!
        // Any value outside BARRIER_KINDS is rejected here. For example, "ad" fails with a message
        // listing every allowed kind joined by "|".
        if (kind !in BARRIER_KINDS) {
            throw ArgError("kind", "must be one of ${BARRIER_KINDS.joinToString("|")}")
        }
        // The result is discarded, so reason never reaches the reply. This call only puts reason
        // through the checks in Args.str, such as the 300-character limit.
        args.str("reason", max = 300)

        return ok {
            put("kind", kind)
            put("hint", hint(kind))
        }
    }

    /**
     * execute has already rejected kinds outside BARRIER_KINDS, so the else branch gets payment
     * and any other valid kind not matched above.
     */
    private fun hint(kind: String): String = when (kind) {
        "login" -> Feedback.get("barrier.login")
        "captcha" -> Feedback.get("barrier.captcha")
        "popup" -> Feedback.get("barrier.popup")
        "access_blocked" -> Feedback.get("barrier.access_blocked")
        else -> Feedback.get("barrier.payment")
    }
}
