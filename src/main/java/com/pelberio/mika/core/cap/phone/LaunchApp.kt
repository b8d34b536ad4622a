package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.LinkPolicy
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.core.uistate.action

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Launch an app, optionally a cold start, optionally a specific user copy.
 *  That copy is addressed by the `user` id `phone_list_apps` already reports. */
object LaunchApp : PhoneTool {

    override val verb = Verb.LaunchApp
    override val batchable = true
    override val routable = true
    override val label = "打开 App"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true

    /**
     * The schema bounds use the same constants execute parses with, so both stay in step.
     */
    override val def = ToolDef(
        name = "phone_launch_app",
        description = Prompts.tool("phone_launch_app"),
        properties = mapOf(
            "package" to str("Exact package name, e.g. com.example.app."),
            "cold" to bool("Restart the app first (default false)."),
            "user" to int(
                "Only to open another copy of the app (a clone or work-profile copy): " +
                    "the user value of that copy's phone_list_apps entry. Leave out for the main app.",
                minimum = 0, maximum = MAX_USER,
            ),
            "wait" to int(
                "Only when another task is using this app: seconds to wait for it to be free, then open it " +
                    "(at most $MAX_WAIT_S). Leave out to get the in-use result at once.",
                minimum = 1, maximum = MAX_WAIT_S,
            ),
        ),
        required = listOf("package"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val pkg = args.str("package")!!
        // A bad package name is rejected before anything touches the screen.
        if (!LinkPolicy.PACKAGE.matches(pkg)) throw ArgError("package", "must be an Android package name")
        val user = args.int("user", min = 0, max = MAX_USER)
        val cold = args.bool("cold", false)
        val wait = args.int("wait", min = 1, max = MAX_WAIT_S)

        // A copy that is not installed reports as not found, the truthful
        // answer, rather than silently opening the profile's main app.
        if (user != null && ctx.phone.screen.appCopies().none { it.packageName == pkg && it.userId == user }) {
            // This returns before refusedPay is cleared, so a missing copy leaves it as it was.
            return action(ctx, ActionResult.Failed(COPY_NOT_FOUND))
        }

        ctx.refusedPay = null
        var result = openCopy(ctx, user, pkg, cold)
        // Only the in-use result waits, and only when a wait was asked for.
        if (wait != null && result is ActionResult.Failed && result.reason == "app_in_use_by_other_task") {
            // Seconds become milliseconds here, so a wait of 180 gives 180000.
            when (ctx.phone.screen.awaitAppFree(pkg, user, wait * 1000L)) {
                // The app is retried once only. Whatever that second attempt returns is what gets
                // reported, including another in-use failure.
                AppWait.Free -> result = openCopy(ctx, user, pkg, cold)
                // These return their own codes in place of the in-use result, so the caller can
                // tell a deadlock or timeout from a busy app.
                AppWait.WouldDeadlock -> return failCode(WAIT_WOULD_DEADLOCK)
                AppWait.TimedOut -> return failCode(WAIT_TIMED_OUT)
                // Nothing to wait on, so the original answer stays true.
                AppWait.Unsupported -> Unit
            }
        }

        val execution = action(ctx, result)
        // A failed result is returned as it is; only a success sets appOpened and goes on to
        // unreadable.
        if (execution.content["ok"] != JsonPrimitive(true)) return execution
        ctx.appOpened = true
        return unreadable(ctx, pkg, execution)
    }

    /** The copy's own entry when [user] is given, else the main app. */
    private suspend fun openCopy(ctx: ToolContext, user: Int?, pkg: String, cold: Boolean): ActionResult =
        if (user != null) ctx.phone.screen.openAppCopy(pkg, user, cold)
        else ctx.phone.screen.openApp(pkg, cold)

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? {
        val pkg = argStr(o, "package") ?: return null
        // The user is logged as its raw JSON text, so user 10 gives "com.example.app (user 10)".
        val user = (o["user"] as? JsonPrimitive)?.contentOrNull
        return if (user != null) "$pkg (user $user)" else pkg
    }

    // On success, record a fact naming the package, the copy when one was
    // asked for, and the app's label when the log knows it.
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // A failed launch records no fact, so the log never claims an app opened when it did not.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val pkg = argStr(o, "package") ?: return emptyList()
        val user = (o["user"] as? JsonPrimitive)?.contentOrNull
        // The copy and label parts are empty when absent, so a main-app launch with no known label
        // names just the package.
        val copy = if (user != null) "(另一份,用户 $user)" else ""
        val label = log.appLabels[pkg]?.let { "(App 名字「$it」)" } ?: ""
        return listOf(Observation(ObsKind.Fact, "$name 打开了 $pkg$copy$label", "phone"))
    }

    /** The asked-for copy of the app is not installed. */
    const val COPY_NOT_FOUND = "copy_not_found"

    /** The caller would be waiting on itself, so the wait could never end. */
    const val WAIT_WOULD_DEADLOCK = "app_wait_would_deadlock"

    /** The wait ran out before the holder freed the app. */
    const val WAIT_TIMED_OUT = "app_wait_timed_out"

    // Longest wait the tool accepts, in seconds.
    const val MAX_WAIT_S = 180

    // Largest user id the tool accepts.
    private const val MAX_USER = 99999
}
