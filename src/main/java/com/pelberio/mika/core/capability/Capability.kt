package com.pelberio.mika.core.capability

import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.knowledge.BundledScripts
import com.pelberio.mika.core.observation.Look
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.Surface

import kotlinx.serialization.json.JsonObject

/**
 * A set of agent tools plus the knowledge about how to use them.
 */
interface Capability : PromptSections {
    /**
     * Only id, tools() and status() have no default. Every other member falls back to null, false,
     * Paced.NONE, identity wording or an empty callback. A capability that never drives an
     * on-device surface can therefore implement just those three. The write and outward hooks then
     * add no pacing and do nothing.
     */
    val id: String
    /** The tools this capability offers the agent. */
    fun tools(): List<AgentTool>
    /** This capability's current status. */
    fun status(): CapabilityStatus
    /** The foreground surface this capability drives when it runs on-device, or null if it never does. */
    val surface: Surface? get() = null
    /** The guard for this capability's on-device surface. Null = no such guard. */
    fun guard(): OffScreenGuard? = null
    /** The device screen family this capability's tools are authored against, or null if they work on
     *  any standard per-app screen. */
    val family: ScreenFamily? get() = null
    /** Whether to fold down the screen-specific verbs. Default false: opt-in. */
    val folds: Boolean get() = false
    /** The scripts this capability bundles, or null when it has none. */
    val scripts: BundledScripts? get() = null
    /** Whether this capability wants to preload for [task]. Default: false. */
    fun preload(task: String): Boolean = false
    /** Called before a write verb runs; returns the pacing to apply. Default: no pacing. */
    suspend fun beforeWrite(ctx: ToolContext, verb: Verb, outward: Boolean): Paced = Paced.NONE
    /** Called after a write verb ran, with its result. */
    fun afterWrite(ctx: ToolContext, verb: Verb, result: JsonObject) {}
    /** A fresh look at this capability's screen; [withImage] asks for a screenshot too.
     *  Default null: no look. */
    suspend fun freshLook(ctx: ToolContext, withImage: Boolean): Look? = null
    /** A call is about to run a real side effect at [site]. */
    fun onOutwardStart(ctx: ToolContext, site: String) {}
    /** The side effect at [site] ended; [done] is true only when a real change occurred. */
    fun onOutwardEnd(ctx: ToolContext, site: String, done: Boolean) {}
    /** The user just answered. */
    fun onUserAnswered(ctx: ToolContext) {}
    /** A task begins. */
    fun onTaskStart(ctx: ToolContext) {}
    /** Maps [text] to this capability's user-side wording. Default: identity. */
    fun userWords(text: String): String = text
}
