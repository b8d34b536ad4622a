package com.pelberio.mika.core.tool

import com.pelberio.mika.core.action.ClassifiedRisk
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.Paced
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.UntilWait
import com.pelberio.mika.core.uistate.focus
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.visual.Recall
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.verify.Evidence
import com.pelberio.mika.core.verify.EvidenceLedger
import java.time.LocalDate

/** The run's tools: what is offered to the model, and how a call reaches its tool. */
class ToolDispatcher(tools: List<AgentTool>, config: ToolConfig = ToolConfig()) {
    private val byName: Map<String, AgentTool> = tools.associateBy { it.name }
    val index = ToolIndex(tools)
    val context = ToolContext(config, index)

    fun verb(name: String?): Verb? = index.verb(name)

    val inlineScreen: Boolean get() = context.config.inlineScreen

    /** [text] in the wording of the user's side, as each of the run's capabilities words it. */
    fun userWords(text: String): String = context.config.capabilities.fold(text) { t, c -> c.userWords(t) }

    /** What the run's tools observed, for grounding and verifying the answer. */
    val ledger = EvidenceLedger()

    /** The run's current step, which the observations of its calls are booked under. */
    @Volatile var step: Int = 0

    /** The last screen a call brought back. */
    @Volatile private var lastScreen: ByteArray? = null

    /** Where the ledger stands now, to tell what a call added. */
    fun ledgerMark(): Int = ledger.size

    /** The run's evidence for a review; with [readImage], the last screen the run saw. */
    fun evidence(readImage: Boolean): Evidence = Evidence(ledger, LocalDate.now(), if (readImage) lastScreen else null)

    /** Tags of the reads the model still sees in what was last sent. */
    @Volatile var visibleObservations: Set<String> = emptySet()

    /** App labels the run's tools learned (phone_list_apps), for later calls' observations. */
    private val evidence = EvidenceLog()

    fun declaredRisk(name: String): Risk? = byName[name]?.risk

    fun approvalRisk(name: String): com.pelberio.mika.core.action.Risk? = byName[name]?.approvalRisk

    /** The specs of the tools offered now. */
    fun specs(): List<ToolSpec> = byName.values.filter { it.offered(context) }.map { it.def(context).spec() }

    /**
     * Runs [call] on its tool. An unknown tool or arguments that do not fit its schema come back as
     * a failed result the model can repair, not as an exception.
     */
    suspend fun execute(call: Part.ToolCall): ToolExecution {
        val tool = byName[call.name]?.takeIf { it.offered(context) }
            ?: return fail("unknown_tool", Feedback.format("unknown_tool", "name" to call.name))
        return try {
            val args = Args(tool.def(context), parseArgs(call.argsJson))
            tool.execute(args, context).also { r ->
                ledger.add(step, call.name, r.observations + tool.observations(args.o, r, evidence))
                (r.image ?: r.frame ?: r.images.lastOrNull())?.let { lastScreen = it }
            }
        } catch (e: ArgError) {
            fail("invalid_argument", "${e.key}: ${e.message}")
        }
    }

    /** The tool named [name]. */
    fun tool(name: String): AgentTool? = byName[name]

    /** Whether routes record where this run's actions land (route learning is on). */
    val captureTargets: Boolean get() = context.config.captureTargets

    /** The id of the screen the run's screen tools act on now; null without one. */
    val surface: String? get() = context.focus.current?.id

    fun offScreen(name: String): Boolean = byName[name]?.offScreen == true

    fun composite(name: String): Boolean = byName[name]?.composite == true

    /** Whether the confirmation check needs to know what a call of [name] acts on on the screen. */
    fun gated(name: String): Boolean = byName[name]?.gateTarget != null

    private fun capabilityOf(name: String): Capability? =
        byName[name]?.capability?.let { id -> context.config.capabilities.firstOrNull { it.id == id } }

    /** [name] when it is a tool of one of the run's screens; null for other tools. */
    fun declared(name: String): AgentTool? = byName[name]?.takeIf { capabilityOf(name)?.surface != null }

    /** Whether a call of [name] changes what is on a screen. */
    fun writesScreen(name: String): Boolean = declared(name) != null && ClassifiedRisk.changesState(verb(name))

    /** Why a call of [name] cannot be aimed: it names a screen the run does not have; null when it can. */
    fun misaimed(name: String, args: JsonObject): String? {
        val at = (args["surface"] as? JsonPrimitive)?.contentOrNull ?: return null
        return if (byName[name] != null && context.focus.get(at) == null) "no screen named $at" else null
    }

    /** Makes the screen the call of [name] is about the one the run's screen tools act on, for the time of the call. */
    fun aim(name: String, args: JsonObject) {
        aimed = context.focus.current
        context.focus.aim(byName[name]?.aimAt(args))
    }

    /** The call aimed with [aim] finished; the screen it aimed at stays in focus when [keep], else the earlier one comes back. */
    fun release(keep: Boolean) {
        if (!keep) aimed?.let { context.focus.aim(it.id) }
        aimed = null
    }

    @Volatile private var aimed: Surface? = null

    /** The pacing a write of [name] waits out first, from the capability of its screen. */
    suspend fun beforeWrite(name: String, outward: Boolean): Paced {
        val verb = verb(name) ?: return Paced.NONE
        return capabilityOf(name)?.beforeWrite(context, verb, outward) ?: Paced.NONE
    }

    fun afterWrite(name: String, content: JsonObject) {
        val verb = verb(name) ?: return
        capabilityOf(name)?.afterWrite(context, verb, content)
    }

    fun outwardStart(site: String) = context.config.capabilities.forEach { it.onOutwardStart(context, site) }

    fun outwardEnd(site: String, done: Boolean) = context.config.capabilities.forEach { it.onOutwardEnd(context, site, done) }

    /** What the record keeps of a call of [name] that did not run: its arguments, redacted. */
    fun portRecord(name: String, args: JsonObject): JsonObject =
        JsonObject(mapOf("tool" to JsonPrimitive(name), "args" to JsonPrimitive(Redactor.args(verb(name), args.toString(), true))))

    /** Runs [call] for the action executor at [step]; a composite tool runs its steps through [subActions]. */
    suspend fun execute(call: Part.ToolCall, pass: ActionPass, step: Int, subActions: SubActions?): ToolExecution {
        this.step = step
        context.subActions = subActions
        return try {
            execute(call)
        } finally {
            context.subActions = null
        }
    }

    /** Runs a reading call outside the executor, booked under [step]. */
    suspend fun executeRead(call: Part.ToolCall, step: Int): ToolExecution {
        this.step = step
        return execute(call)
    }

    /** Lets the screen settle after an action: until it is stable, at most [ms]. */
    suspend fun settle(ms: Long) {
        val port = context.session.port
        if (port == null) delay(ms) else port.waitStable(ms)
    }

    /** Waits on the screen for [until]; [steerWaiting] cuts the wait short for a user's message. */
    suspend fun waitUntil(until: Until, now: () -> Long, steerWaiting: () -> Boolean): UntilOutcome {
        val session = context.session
        val port = session.port ?: return UntilOutcome(false, "no_screen", 0)
        return UntilWait(port, { session.peek() }, now, steerWaiting).run(until)
    }

    /** A screenshot of the screen now, kept among the run's shots under the id returned; null without a screen. */
    suspend fun imageNow(): Pair<ByteArray, Int>? {
        val session = context.session
        val png = try { session.port?.screenshotPng() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            ?: return null
        val id = context.shots.nextId()
        context.shots.add(Recall(id, step, session.lastSnapshot?.packageName, png, ""))
        return png to id
    }

    /** [png] as an image part for the model; [id] names it for view_past_screens. */
    @Suppress("UNUSED_PARAMETER")
    fun modelImage(png: ByteArray, id: Int): Part.Image {
        val (w, h) = if (png.size >= 24) ByteBuffer.wrap(png, 16, 8).let { it.int to it.int } else 0 to 0
        return Part.Image(Base64.getEncoder().encodeToString(png), "image/png", w, h)
    }

    /** Whether a link may still be opened: a settings action, or a link given in this run's reference material. */
    fun linkAllowed(action: String?, uri: String?, pkg: String?): Boolean = action != null || (uri to pkg) in context.allowedLinks
}
