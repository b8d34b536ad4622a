package com.pelberio.mika.core.general

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenPrompt
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.vision.VisionService

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.put

/**
 * View what the user is seeing: one screen named by an id given with the run
 * (or in the earlier turns).
 *
 * What it returns depends on the configuration. With vision enabled and an image
 * available, the screenshot comes back for the agent to see, alongside the text
 * layer; otherwise the vision model, when there is one, is asked the [question]
 * about this one screen, and only the text comes back. Not offered without a
 * current reader (`ToolConfig.userScreens`).
 *
 * Whatever comes back is [Untrusted.wrap]ped and recorded as an untrusted
 * observation.
 */
object ViewUserScreen : AgentTool {

    override val verb = Verb.ViewUserScreen
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "view_user_screen",
        description = Prompts.tool("view_user_screen"),
        properties = mapOf(
            "id" to str("The screen's id, as given with the screen (Screen id) or in the earlier turns."),
            "question" to str(
                "What you want to know about it, 1-300 characters. Needed when you cannot see images: the vision " +
                    "model answers it from the screenshot.",
            ),
        ),
        required = listOf("id"),
    )

    /**
     * Lazy, so the role prompt is loaded only on the first vision call.
     */
    private val ROLE by lazy { Prompts.role("user_screen") }

    override fun available(ctx: ToolContext) =
        // Only when the goal or a prior turn (its text or one of its steers)
        // carries a user screen message.
        ctx.config.userScreens != null &&
            ctx.config.runSpec?.let { spec ->
                UserScreenMessage.has(spec.goal) ||
                    spec.priorTurns.any { turn ->
                        UserScreenMessage.has(turn.userText) ||
                            turn.steers.any(UserScreenMessage::has)
                    }
            } == true

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The id is required by the definition. It is capped at 64 characters before trimming, so
        // surrounding spaces count toward the cap.
        val id = args.str("id", max = 64)!!.trim()
        val question = args.str("question", max = 300)?.trim()
        // Safe to assert: available() requires a reader before this tool is offered.
        val source = ctx.config.userScreens!!

        val screen = read { source.screen(id) }
            ?: return fail("screen_not_found", Feedback.get("user_screen_not_found"))

        // One zone for both the blocked and the normal reply, so their times read alike.
        val zone = ZoneId.systemDefault()
        // A blocked screen returns only its metadata and a fixed reply: no text, no image and no
        // observation.
        if (screen.blocked) return ToolExecution(okObj {
            put("id", id)
            put("app", screen.app)
            put("time", UserScreenPrompt.time(screen.takenAt, zone))
            put("blocked", true)
            put("message", Feedback.get("user_screen.blocked_reply"))
        })

        val image = read { source.image(id) }
        val imageAttached = ctx.config.visionEnabled && image != null
        val vision: VisionService? = ctx.config.vision
        val seen = run {
            // Vision is asked only when the image is not attached, a question was given and an
            // image exists. An attached image makes a vision answer redundant.
            if (imageAttached || question == null || image == null) return@run null
            val v = vision ?: return@run null
            read { v.ask(ROLE, question, listOf(image)) }
        }
        val text = textOf(screen)

        val result = okObj {
            put("id", id)
            put("app", screen.app)
            screen.packageName?.let { put("package", it) }
            put("time", UserScreenPrompt.time(screen.takenAt, zone))
            put("text", Untrusted.wrap(text))
            if (imageAttached) put("imageAttached", true)
            if (seen != null) put("seen", Untrusted.wrap(seen))
            // Tried in this order, so a missing image outranks a missing vision model or question.
            // The last case also covers a vision call that threw or returned null.
            if (!imageAttached && seen == null) put(
                "note",
                when {
                    image == null -> Feedback.get("user_screen_no_image")
                    vision == null -> Feedback.get("user_screen_text_only")
                    question == null -> Feedback.get("user_screen_ask")
                    else -> Feedback.get("user_screen_vision_failed")
                },
            )
        }

        // image is non-null whenever imageAttached is true. The observation summary joins the text
        // layer and any vision answer with a newline, and leaves the answer out when it is null.
        return ToolExecution(
            content = result,
            images = if (imageAttached) listOf(image!!) else emptyList(),
            observations = listOf(
                Observation(
                    kind = ObsKind.Read,
                    text = listOfNotNull(text, seen).joinToString("\n"),
                    place = screen.packageName?.let { Place.app(it) },
                    trust = Trust.Untrusted,
                ),
            ),
        )
    }

    /** The text layer as remembered: one `(x,y) text` line per entry. */
    fun textOf(screen: UserScreen): String =
        screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }

    /**
     * Runs [block] for a reader or vision call: any exception yields null instead
     * of failing the tool, so the text layer can stand on its own. Cancellation
     * is rethrown.
     */
    private inline fun <T> read(block: () -> T?): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; otherwise the catch-all below
            // would swallow it.
            throw e
        } catch (_: Exception) {
            null
        }
}
