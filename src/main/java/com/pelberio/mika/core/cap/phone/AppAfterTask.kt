/*
 * Records whether an app, identified by package and optionally by user copy, should stay in the
 * background or be closed when the task ends. execute checks the arguments and then writes the
 * choice through the screen's afterTask store. If the screen has no such store, it returns the
 * after_task_unavailable failure code. On success the result echoes the inputs, notes an earlier
 * opposite mark that this one replaced, and adds a feedback hint chosen by the action.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.LinkPolicy
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.AfterTaskMarks
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * 记下任务结束后这个 App 留在后台还是关掉。
 */
object AppAfterTask : PhoneTool {
    override val verb get() = Verb.AppAfterTask
    override val label = "定下 App 做完后留着还是关掉"
    override val risk = Risk.Write
    override val logged = true

    override val def = ToolDef(
        name = "phone_app_after_task",
        description = Prompts.tool("phone_app_after_task"),
        properties = mapOf(
            "package" to str("Exact package name of the app, e.g. com.example.app."),
            "action" to str(
                "keep: leave it running in the background after the task (even if it is playing sound). " +
                "close: close it when the task ends.",
                listOf(KEEP, CLOSE),
            ),
            "reason" to str("Why, in a few words (e.g. the user wants the music to keep playing; a one-time sign-in)."),
            "user" to int("Only for another copy of the app (a clone or work-profile copy): the user value of that copy's phone_list_apps entry. Leave out for the main app.", 0, MAX_USER),
        ),
        required = listOf("package", "action", "reason"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // A name that fails LinkPolicy.PACKAGE throws ArgError here, before anything is marked.
        val pkg = args.str("package")!!.also { if (!LinkPolicy.PACKAGE.matches(it)) throw ArgError("package", "must be an Android package name") }
        val action = args.str("action")!!.also { if (it != KEEP && it != CLOSE) throw ArgError("action", "must be keep or close") }
        val reason = args.str("reason", max = 200)!!.trim()
        // An omitted user stays null and means the main app; the bounds match the schema's 0 to
        // MAX_USER.
        val user = args.int("user", 0, MAX_USER)
        // The store is checked only after every argument has passed, so bad input reports ArgError
        // rather than this code.
        val afterTask = ctx.phone.screen.afterTask
            ?: return failCode(AFTER_TASK_UNAVAILABLE)

        // mark 返回之前记着的那一条，没有则为 null。
        val prev = afterTask.mark(pkg, user, action == KEEP, reason)
        return ok {
            put("package", pkg)
            if (user != null) put("user", user)
            put("action", action)
            // 之前记的和这次相反时，告诉模型这次顶掉了旧的。
            if (prev != null && prev.keep != (action == KEEP))
                put("replaces", if (prev.keep) KEEP else CLOSE)
            put("hint", Feedback[if (action == KEEP) "after_task.keep" else "after_task.close"])
        }
    }

    /**
     * For package com.example.app and action close, this gives "com.example.app close"; when both
     * are missing it gives null, not an empty string.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) =
        listOfNotNull(o.argStr("package"), o.argStr("action")).joinToString(" ").ifEmpty { null }

    // 不瞄准任何东西。
    override fun aimAt(o: JsonObject): String? = null

    /**
     * These strings serve both as the schema's allowed values and as the comparison targets in
     * execute.
     */
    const val KEEP = "keep"
    const val CLOSE = "close"

    /** 屏幕没有提供 afterTask 时返回的错误码。 */
    const val AFTER_TASK_UNAVAILABLE = "after_task_unavailable"

    /**
     * The schema and the parse in execute share this limit, so the two always agree.
     */
    private const val MAX_USER = 99_999
}
